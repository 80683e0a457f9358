/*
 * Finds a resting surface near a point. It scans the anchor's block column from up to 16 blocks
 * above it to 16 below, clamped to the level's height range. It returns the top of the highest
 * collision box covering the anchor's x and z, raised by heightOffset. It returns null if the
 * column fails the level check, no chunk is returned or no box qualifies.
 */
package com.jalletix.spell;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared placement helpers for spell effects that should rest on a real surface. */
public final class EffectPlacement {
    private static final int SEARCH_BLOCKS = 16;

    private EffectPlacement() {
    }

    public static @Nullable Vec3 onGround(ServerLevel level, Vec3 anchor, double heightOffset) {
        BlockPos column = BlockPos.m_274446_(anchor);
        if (!level.m_6857_().m_61937_(column)) {
            return null;
        }
        // A shift by 4 turns block coordinates into chunk coordinates; x = -17 gives chunk -2.
        LevelChunk chunk = level.m_7726_().m_7131_(
                column.m_123341_() >> 4, column.m_123343_() >> 4);
        if (chunk == null) {
            return null;
        }
        double ceiling = Math.min(level.m_151558_(), anchor.f_82480_ + SEARCH_BLOCKS);
        double floor = Math.max(level.m_141937_(), anchor.f_82480_ - SEARCH_BLOCKS);
        // The scan goes down to one row below the floor row, because that block's top can sit
        // exactly at the floor. With anchor y 64 and floor 48, a full block at y 47 has top 48 and
        // is accepted.
        for (int y = Math.min(level.m_151558_() - 1, Mth.m_14107_(ceiling));
             y >= Mth.m_14107_(floor) - 1 && y >= level.m_141937_(); y--) {
            BlockPos pos = new BlockPos(column.m_123341_(), y, column.m_123343_());
            VoxelShape shape = chunk.m_8055_(pos)
                    .m_60742_(level, pos, CollisionContext.m_82749_());
            double highest = Double.NEGATIVE_INFINITY;
            for (AABB box : shape.m_83299_()) {
                double top = y + box.f_82292_;
                // Only boxes whose horizontal extent includes the anchor's x and z count, edges
                // inclusive, and their top must lie between floor and ceiling.
                if (anchor.f_82479_ >= pos.m_123341_() + box.f_82288_
                        && anchor.f_82479_ <= pos.m_123341_() + box.f_82291_
                        && anchor.f_82481_ >= pos.m_123343_() + box.f_82290_
                        && anchor.f_82481_ <= pos.m_123343_() + box.f_82293_
                        && top <= ceiling && top >= floor) {
                    highest = Math.max(highest, top);
                }
            }
            // The scan runs top-down, so the first row with a match wins, even one above the
            // anchor if a block overhangs within 16 blocks.
            if (Double.isFinite(highest)) {
                return new Vec3(anchor.f_82479_, highest + heightOffset, anchor.f_82481_);
            }
        }
        return null;
    }
}
