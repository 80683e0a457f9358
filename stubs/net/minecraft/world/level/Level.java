// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;

/** A world: blocks, entities, time, border. Single-threaded. */
public abstract class Level implements BlockGetter {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("minecraft", "overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("minecraft", "the_nether"));

    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private int loadedRadius = 64;
    private DamageSources damageSources;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** registryAccess */
    public abstract RegistryAccess m_9598_();

    /** damageSources */
    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources(m_9598_());
        return damageSources;
    }

    /** players */
    public abstract List<? extends Player> m_6907_();

    // ---- build height, chunks and border ----

    /** getMinBuildHeight */
    public int m_141937_() {
        // Every dimension gets the same fixed range of -64 to 320 here, the nether key above
        // included; the game reads the range from each dimension's type, which gives the nether 0
        // to 256.
        return -64;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return 320;
    }

    /** isOutsideBuildHeight */
    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return border;
    }

    /** Plain: marks one chunk loaded or unloaded. */
    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        long key = ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
        if (loaded) unloadedChunks.remove(key);
        else unloadedChunks.add(key);
    }

    /** Plain: is this chunk loaded. */
    public boolean chunkLoaded(int chunkX, int chunkZ) {
        return Math.abs(chunkX) <= loadedRadius && Math.abs(chunkZ) <= loadedRadius
                && !unloadedChunks.contains(((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL));
    }

    /** isLoaded(pos): inside build height and in a loaded chunk */
    public boolean m_46805_(BlockPos pos) {
        // Loading is modelled as a square 64 chunks out from the origin, minus chunks marked
        // unloaded; the game asks its chunk source whether the chunk is present.
        return !m_151570_(pos) && chunkLoaded(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** isPositionEntityTicking */
    public boolean m_143340_(BlockPos pos) {
        // Every loaded position counts as entity-ticking here; in the game a loaded chunk need not
        // tick entities.
        return m_46805_(pos);
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // An unset position outside build height also reads as this default state, where the game
        // returns void air.
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    /** setBlock(pos, state, flags) */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored here, so there are no neighbour updates, client sync or block
        // entities, and the result is true even when the state is unchanged, which the game
        // reports as false.
        if (m_151570_(pos)) return false;
        BlockPos key = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (state == null || state.m_60795_()) blocks.remove(key);
        else blocks.put(key, state);
        return true;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** clip: the first block the segment hits (collision shapes), or a miss at the end */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        if (from.equals(to)) {
            Vec3 d = from.m_82546_(to);
            return BlockHitResult.m_82426_(to, Direction.m_122372_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(to));
        }
        // Walk the blocks the segment passes through (voxel traversal), nearest first.
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int endX = Mth.m_14107_(to.f_82479_), endY = Mth.m_14107_(to.f_82480_), endZ = Mth.m_14107_(to.f_82481_);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 : x) - from.f_82479_) / dx;
        double ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 : y) - from.f_82480_) / dy;
        double tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 : z) - from.f_82481_) / dz;
        double stepX = sx == 0 ? Double.MAX_VALUE : sx / dx, stepY = sy == 0 ? Double.MAX_VALUE : sy / dy, stepZ = sz == 0 ? Double.MAX_VALUE : sz / dz;
        for (int guard = 0; guard < 100000; guard++) {
            BlockHitResult hit = clipBlock(new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1.0) break;
                x += sx;
                tx += stepX;
            } else if (ty <= tz) {
                if (ty > 1.0) break;
                y += sy;
                ty += stepY;
            } else {
                if (tz > 1.0) break;
                z += sz;
                tz += stepZ;
            }
        }
        Vec3 d = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, Direction.m_122372_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(to));
    }

    private BlockHitResult clipBlock(BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return null;
        VoxelShape shape = state.m_60742_(this, pos, CollisionContext.m_82749_());
        Vec3 best = null;
        Direction face = null;
        for (AABB local : shape.m_83299_()) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (box.m_82390_(from)) {
                Vec3 d = from.m_82546_(to);
                return new BlockHitResult(from, Direction.m_122372_(d.f_82479_, d.f_82480_, d.f_82481_), pos, true);
            }
            Optional<Vec3> at = box.m_82371_(from, to);
            if (at.isPresent() && (best == null || from.m_82557_(at.get()) < from.m_82557_(best))) {
                best = at.get();
                face = faceOf(box, best);
            }
        }
        return best == null ? null : new BlockHitResult(best, face, pos, false);
    }

    /**
     * The face comes from whichever box plane the hit point lies on, tested in this fixed order,
     * so on an edge or corner it can name a face the ray never crossed; the game takes the face
     * from the plane the ray actually crossed.
     */
    private static Direction faceOf(AABB box, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.f_82480_ - box.f_82292_) < e) return Direction.UP;
        if (Math.abs(p.f_82480_ - box.f_82289_) < e) return Direction.DOWN;
        if (Math.abs(p.f_82479_ - box.f_82288_) < e) return Direction.WEST;
        if (Math.abs(p.f_82479_ - box.f_82291_) < e) return Direction.EAST;
        if (Math.abs(p.f_82481_ - box.f_82290_) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    /**
     * Plain: the highest collision top under a box moving down from fromY to toY, or null when it
     * falls freely. Used to land falling entities.
     */
    public Double floorBelow(AABB box, double fromY, double toY) {
        int minX = Mth.m_14107_(box.f_82288_), maxX = Mth.m_14107_(box.f_82291_ - 1.0E-7);
        int minZ = Mth.m_14107_(box.f_82290_), maxZ = Mth.m_14107_(box.f_82293_ - 1.0E-7);
        Double best = null;
        for (int y = Mth.m_14107_(fromY); y >= Mth.m_14107_(toY) - 1; y--) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB b : m_8055_(pos).m_60742_(this, pos, CollisionContext.m_82749_()).m_83299_()) {
                        double top = y + b.f_82292_;
                        if (top <= fromY + 1.0E-7 && top >= toY && (best == null || top > best)) best = top;
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    // ---- entities ----

    /** addFreshEntity: posts EntityJoinLevelEvent; false when canceled */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.containsKey(entity.m_20148_())) return false;
        if (ForgeHooks.onEntityJoin(entity, this)) return false;
        if (entity.m_9236_() != this) entity.setLevel(this);
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    /** Plain: called when an entity is removed; posts EntityLeaveLevelEvent. */
    public void entityRemoved(Entity entity) {
        if (entities.get(entity.m_20148_()) == entity) {
            entities.remove(entity.m_20148_());
            ForgeHooks.onEntityLeave(entity, this);
        }
    }

    /** Plain: every entity in this level, in join order. */
    public Collection<Entity> entities() {
        return entities.values();
    }

    /** getEntity(id) */
    public Entity m_6815_(int id) {
        for (Entity e : entities.values()) if (e.m_19879_() == id) return e;
        return null;
    }

    /** Plain: entity by UUID. */
    public Entity entity(UUID id) {
        return entities.get(id);
    }

    /** getPlayerByUUID */
    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getEntitiesOfClass(class, box, filter): entities whose box intersects */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        // Every entity is scanned, whether or not its chunk is loaded; the game searches only
        // loaded entity sections.
        for (Entity e : new ArrayList<>(entities.values())) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** getEntitiesOfClass(class, box) */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }
}
