// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Helper for one game test at a structure origin. The real test runner (structures, batches,
 * timeouts) is not here; the plain host may drive tests with tick() and the result getters.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<long[]> dueAt = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private long tick;
    private boolean succeeded;

    /** Plain ctor: a test in a level with its structure's lowest corner at origin. */
    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return level;
    }

    /** absoluteVec */
    public Vec3 m_177227_(Vec3 local) {
        return local.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos local) {
        return local.m_121955_(origin);
    }

    /** setBlock(pos, block) */
    public void m_177245_(BlockPos local, Block block) {
        m_177252_(local, block.m_49966_());
    }

    /** setBlock(pos, state) */
    public void m_177252_(BlockPos local, BlockState state) {
        level.m_7731_(m_177449_(local), state, 3);
    }

    /** spawn(type, localPos) */
    public <E extends Entity> E m_177326_(EntityType<E> type, Vec3 local) {
        E entity = type.m_20615_(level);
        if (entity == null) throw new GameTestAssertException("Failed to create entity " + type);
        Vec3 at = m_177227_(local);
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, entity.m_146908_(), entity.m_146909_());
        level.m_7967_(entity);
        return entity;
    }

    /** killAllEntities: every non-player entity in the level is killed */
    public void m_177301_() {
        for (Entity e : level.m_8583_()) if (!(e instanceof Player)) e.m_6074_();
    }

    /** runAfterDelay(ticks, task) */
    public void m_177306_(long delay, Runnable task) {
        dueAt.add(new long[] {tick + delay});
        tasks.add(task);
    }

    /** succeed */
    public void m_177412_() {
        succeeded = true;
    }

    /** fail */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** assertFalse */
    public void m_277053_(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    /** Plain: advances this helper's clock and runs due tasks (call after each server tick). */
    public void tick() {
        tick++;
        for (int i = 0; i < tasks.size(); i++) {
            if (dueAt.get(i)[0] <= tick) {
                Runnable task = tasks.remove(i);
                dueAt.remove(i);
                i--;
                task.run();
            }
        }
    }

    /** Plain: true once succeed() was called. */
    public boolean succeeded() {
        return succeeded;
    }
}
