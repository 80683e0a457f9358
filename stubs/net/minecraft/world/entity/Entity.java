// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Anything in the world: position, motion, box, rotation, removal. */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb;
    private RemovalReason removalReason;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean onGround;
    private CompoundTag persistentData;

    /** tickCount */
    public int f_19797_;
    /** invulnerableTime (hurt cooldown) */
    public int f_19802_;
    /** hurtMarked: motion changed by the server */
    public boolean f_19864_;
    /** fallDistance */
    public float f_19789_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBox(position);
    }

    // ---- identity ----

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** setUUID */
    public void m_20084_(UUID id) {
        this.uuid = id;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** Plain: moves this entity to another level object (dimension change). */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel server ? server.m_7654_() : null;
    }

    /** Forge: data kept for mods. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- position and box ----

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    /** getX */
    public double m_20185_() { return position.f_82479_; }
    /** getY */
    public double m_20186_() { return position.f_82480_; }
    /** getZ */
    public double m_20189_() { return position.f_82481_; }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    /** setPos(x, y, z) */
    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBox(position);
    }

    /** setPos(v) */
    public void m_146884_(Vec3 v) {
        m_6034_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** moveTo(x, y, z, yaw, pitch) */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    protected AABB makeBox(Vec3 at) {
        double w = type == null ? 0.0 : type.m_20678_() / 2.0;
        double h = type == null ? 0.0 : type.m_20679_();
        return new AABB(at.f_82479_ - w, at.f_82480_, at.f_82481_ - w, at.f_82479_ + w, at.f_82480_ + h, at.f_82481_ + w);
    }

    /** getBoundingBox */
    public AABB m_20191_() {
        return bb;
    }

    /** getEyeHeight */
    public float m_20192_() {
        return type == null ? 0.0F : type.eyeHeight();
    }

    /** getEyeY */
    public double m_20188_() {
        return position.f_82480_ + m_20192_();
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(position.f_82479_, m_20188_(), position.f_82481_);
    }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double x, double y, double z) {
        return position.m_82531_(x, y, z);
    }

    /** distanceToSqr(v) */
    public double m_20238_(Vec3 v) {
        return position.m_82557_(v);
    }

    // ---- rotation ----

    /** getYRot (yaw, degrees) */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot */
    public void m_146922_(float yaw) {
        if (Float.isFinite(yaw)) this.yRot = yaw;
    }

    /** getXRot (pitch, degrees) */
    public float m_146909_() {
        return xRot;
    }

    /** setXRot */
    public void m_146926_(float pitch) {
        if (Float.isFinite(pitch)) this.xRot = Math.max(-90.0F, Math.min(90.0F, pitch));
    }

    /** getLookAngle */
    public Vec3 m_20154_() {
        return Vec3.m_82498_(xRot, yRot);
    }

    // ---- motion ----

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement(v) */
    public void m_20256_(Vec3 v) {
        this.deltaMovement = v;
    }

    /** setDeltaMovement(x, y, z) */
    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    /** isNoGravity */
    public boolean m_20068_() {
        return noGravity;
    }

    /** setNoGravity */
    public void m_20242_(boolean value) {
        this.noGravity = value;
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** setOnGround */
    public void m_6853_(boolean value) {
        this.onGround = value;
    }

    /** Plain: moves by the current motion, landing on solid blocks when falling. */
    protected void applyMotion() {
        Vec3 motion = deltaMovement;
        if (motion.m_82556_() == 0.0) return;
        Vec3 next = position.m_82549_(motion);
        if (motion.f_82480_ < 0.0 && level != null) {
            Double floor = level.floorBelow(m_20191_().m_82383_(new Vec3(motion.f_82479_, 0.0, motion.f_82481_)), position.f_82480_, next.f_82480_);
            if (floor != null) {
                next = new Vec3(next.f_82479_, floor, next.f_82481_);
                deltaMovement = new Vec3(motion.f_82479_, 0.0, motion.f_82481_);
                onGround = true;
                f_19789_ = 0.0F;
            } else {
                onGround = false;
                f_19789_ -= (float) motion.f_82480_;
            }
        } else if (motion.f_82480_ > 0.0) {
            onGround = false;
        }
        m_146884_(next);
    }

    /** tick: ages, cools down and applies motion. Subclasses override and call super. */
    public void m_8119_() {
        m_6075_();
        applyMotion();
    }

    /** baseTick */
    public void m_6075_() {
        f_19797_++;
        if (f_19802_ > 0) f_19802_--;
    }

    // ---- state ----

    /** isInvulnerable */
    public boolean m_20147_() {
        return invulnerable;
    }

    /** setInvulnerable */
    public void m_20331_(boolean value) {
        this.invulnerable = value;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !m_213877_();
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** isPickable */
    public boolean m_6087_() {
        return false;
    }

    /** getPickRadius */
    public float m_6143_() {
        return 0.0F;
    }

    /** isAlliedTo(entity): same team; no teams here */
    public boolean m_7307_(Entity other) {
        return false;
    }

    /** hurt: plain entities take no damage */
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    // ---- riding ----

    /** stopRiding */
    public void m_8127_() {
    }

    // ---- removal ----

    /** isRemoved */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** remove(reason): leaves the level */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.entityRemoved(this);
    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** Plain: clears the removal so the entity can join a level again (dimension change). */
    public void revive() {
        removalReason = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + type + "'/" + id + ", " + position + (m_213877_() ? ", removed=" + removalReason : "") + "]";
    }
}
