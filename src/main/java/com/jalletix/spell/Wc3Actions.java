/*
 * Static helpers shared by spells. They spawn a configured animated effect, decide whether an
 * entity is an enemy of the caster, and collect enemies in a sphere or along a segment. They also
 * pass damage to SpellDamage.hurt, pull entities horizontally and derive facing angles. The enemy
 * queries use an axis-aligned box in m_6443_ as a broad phase, then apply isEnemy and a finer
 * shape test in the predicate. pullToward skips entities StunEvents reports as stunned, so a pull
 * never fights the stun hold.
 */
package com.jalletix.spell;

import com.jalletix.config.SpellSettings;
import com.wc3model2mc.entity.AnimatedMdxProjectile;
import com.wc3model2mc.entity.MdxEffect;
import com.wc3model2mc.mdx.Wc3Id;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared spell actions: effects, enemy selection, damage and movement.
 */
public final class Wc3Actions {
    private Wc3Actions() {
    }

    /** Spawns an MDX effect at the position, scaled through {@link ModelScale}. */
    @Nullable
    public static AnimatedMdxProjectile spawnEffect(SpellContext context, Vec3 position,
            SpellSettings.Effect settings, boolean looping) {
        // Returns null without spawning when the block at the position fails m_46805_ or lies
        // outside the m_6857_ border.
        if (!isLoaded(context, position)) {
            return null;
        }

        // Lifespan is at least one tick, even when the configured seconds convert to zero.
        int lifespan = Math.max(1, SpellMath.ticks(settings.lifespanSeconds()));
        MdxEffect<AnimatedMdxProjectile> builder = MdxEffect.animated(context.level(), context.caster())
                .model(Wc3Id.parse(settings.model()))
                .scale(ModelScale.toMdx(settings.scale()))
                .offset(0.0F, (float) settings.yOffset(), 0.0F)
                .lifespanTicks(lifespan);
        if (settings.fullBright()) {
            builder.fullBright();
        } else {
            builder.litByWorld();
        }
        if (looping) {
            builder.loop(settings.animation());
        } else {
            builder.onceAndHold(settings.animation());
        }
        // Fade length is capped at the lifespan, so a 3-tick lifespan with a 10-tick fade fades
        // for 3 ticks. A fade of zero or less skips fading.
        int fade = SpellMath.ticks(settings.fadeSeconds());
        if (fade > 0) {
            builder.fadeBeforeRemoval(Math.min(fade, lifespan));
        }

        AnimatedMdxProjectile entity = builder.build();
        // Facing is set on the built entity from the cast direction, and spawnAt receives that
        // same yaw with zero pitch.
        entity.setHorizontalFacingDeg(modelYaw(context.direction()));
        entity.setVerticalFacingDeg(0.0F);
        return builder.spawnAt(
                position, entity.getHorizontalFacingDeg(), 0.0F);
    }

    public static boolean isEnemy(SpellContext context, SpellSettings.Common common, LivingEntity target) {
        // The caster is never an enemy, nor is an entity that fails m_6084_ or has m_213877_ or
        // m_5833_ true.
        if (target == context.caster() || !target.m_6084_() || target.m_213877_() || target.m_5833_()) {
            return false;
        }
        // Alliance is tested in both directions, so m_7307_ from either side excludes the target.
        if (target.m_7307_(context.caster()) || context.caster().m_7307_(target)) {
            return false;
        }
        if (target instanceof Player player) {
            // Players are excluded when affectPlayers is off, when f_35934_ is set on their
            // m_150110_ abilities, or when the caster's m_7099_ check against them fails.
            if (!common.affectPlayers() || player.m_150110_().f_35934_
                    || !context.caster().m_7099_(player)) {
                return false;
            }
        }
        // Owned entities are excluded when the caster owns them or their resolved owner is allied
        // with the caster either way. An owner id with no resolved owner passes.
        if (target instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            if (ownable.m_21805_().equals(context.caster().m_20148_())) {
                return false;
            }
            LivingEntity owner = ownable.m_269323_();
            if (owner != null && (owner.m_7307_(context.caster()) || context.caster().m_7307_(owner))) {
                return false;
            }
        }
        return true;
    }

    public static List<LivingEntity> enemiesInRadius(SpellContext context, SpellSettings.Common common,
            Vec3 center, double radius) {
        // The expanded box is only a broad phase; the predicate keeps entities whose nearest box
        // point is within radius. With radius 3, a box corner 2.9 blocks away qualifies even if
        // the entity's feet are farther.
        return context.level().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius),
                entity -> isEnemy(context, common, entity)
                        && distanceToBoundsSquared(center, entity.m_20191_()) <= radius * radius);
    }

    public static List<LivingEntity> enemiesAlongSegment(SpellContext context, SpellSettings.Common common,
            Vec3 start, Vec3 end, double radius) {
        return context.level().m_6443_(LivingEntity.class,
                new AABB(start, end).m_82400_(radius),
                entity -> {
                    if (!isEnemy(context, common, entity)) {
                        return false;
                    }
                    // Inflating the target's box by radius and testing the segment against it
                    // works like a capsule test. Endpoints inside the inflated box are accepted
                    // directly, besides the clip test.
                    AABB expanded = entity.m_20191_().m_82400_(radius);
                    return expanded.m_82390_(start) || expanded.m_82390_(end)
                            || expanded.m_82371_(start, end).isPresent();
                });
    }

    public static boolean damage(SpellContext context, LivingEntity target, double amount) {
        return SpellDamage.hurt(context, target, amount);
    }

    /** Moves an entity horizontally toward the center at a bounded blocks-per-second rate. */
    public static void pullToward(LivingEntity entity, Vec3 center, double blocksPerSecond) {
        if (blocksPerSecond <= 0.0 || StunEvents.isStunned(entity)) {
            return;
        }
        // Only the horizontal offset is used, and vertical velocity is kept unchanged.
        Vec3 delta = new Vec3(center.f_82479_ - entity.m_20185_(), 0.0, center.f_82481_ - entity.m_20189_());
        double distance = delta.m_82553_();
        // Within 0.05 blocks nothing changes, which also avoids dividing by a near-zero distance.
        if (distance > 0.05) {
            // The per-tick step is blocksPerSecond divided by TICKS_PER_SECOND, capped at the
            // remaining distance. If that constant is 20, 4 blocks per second gives 0.2 per tick,
            // and an entity 0.1 away moves only 0.1.
            Vec3 horizontal = delta.m_82490_(Math.min(distance, blocksPerSecond / SpellMath.TICKS_PER_SECOND) / distance);
            entity.m_20334_(horizontal.f_82479_, entity.m_20184_().f_82480_, horizontal.f_82481_);
            entity.f_19864_ = true;
        }
    }

    /** Horizontal caster-to-target vector, with a caster-facing fallback. */
    static Vec3 horizontalDirection(SpellContext context) {
        // Falls back from target minus caster, to the cast direction, to the caster's yaw. Each
        // candidate is flattened to y = 0 and rejected if its squared length is below 1e-8.
        Vec3 direction = context.target().m_82546_(context.caster().m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (direction.m_82556_() < 1.0e-8) {
            direction = context.direction().m_82542_(1.0, 0.0, 1.0);
        }
        if (direction.m_82556_() < 1.0e-8) {
            double yaw = Math.toRadians(context.caster().m_146908_());
            // The yaw vector (-sin, 0, cos) already has length one, so it is returned without
            // normalizing.
            return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
        return direction.m_82541_();
    }

    static float modelYaw(Vec3 direction) {
        // atan2(z, x) in degrees plus 180, so +X gives 180 and +Z gives 270.
        return (float) (180.0 + Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)));
    }

    static boolean isLoaded(SpellContext context, Vec3 position) {
        BlockPos block = BlockPos.m_274446_(position);
        return context.level().m_46805_(block)
                && context.level().m_6857_().m_61937_(block);
    }

    private static double distanceToBoundsSquared(Vec3 point, AABB box) {
        // Clamps each coordinate into the box to find the nearest box point and returns the
        // squared distance to it, which is zero inside the box.
        double x = Math.max(box.f_82288_, Math.min(point.f_82479_, box.f_82291_));
        double y = Math.max(box.f_82289_, Math.min(point.f_82480_, box.f_82292_));
        double z = Math.max(box.f_82290_, Math.min(point.f_82481_, box.f_82293_));
        return point.m_82531_(x, y, z);
    }
}
