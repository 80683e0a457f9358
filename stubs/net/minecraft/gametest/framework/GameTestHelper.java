// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Helper for one game test. Only the game's test server (structures, batches, its clock) creates
 * one, so here the mod's game tests compile and every member says so when called.
 */
public class GameTestHelper {
    private GameTestHelper() {}

    private static UnsupportedOperationException server() {
        return new UnsupportedOperationException("Game tests need the game's test server");
    }

    /** getLevel */
    public ServerLevel m_177100_() { throw server(); }

    /** absoluteVec */
    public Vec3 m_177227_(Vec3 local) { throw server(); }

    /** setBlock(pos, block) */
    public void m_177245_(BlockPos local, Block block) { throw server(); }

    /** setBlock(pos, state) */
    public void m_177252_(BlockPos local, BlockState state) { throw server(); }

    /** spawn(type, localPos) */
    public <E extends Entity> E m_177326_(EntityType<E> type, Vec3 local) { throw server(); }

    /** killAllEntities */
    public void m_177301_() { throw server(); }

    /** runAfterDelay(ticks, task) */
    public void m_177306_(long delay, Runnable task) { throw server(); }

    /** succeed */
    public void m_177412_() { throw server(); }

    /** fail */
    public void m_177284_(String message) { throw server(); }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) { throw server(); }

    /** assertFalse */
    public void m_277053_(boolean condition, String message) { throw server(); }
}
