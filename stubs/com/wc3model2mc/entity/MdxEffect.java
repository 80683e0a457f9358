// Stand-in for wc3model2mc (com.wc3model2mc): plain replacement so the mod can run here.
package com.wc3model2mc.entity;

import com.wc3model2mc.mdx.Wc3Id;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Builder for one MDX effect entity. The entity is made when the builder is made; every call
 * configures it, so calls after build() still apply, and build() / spawnAt always give the same
 * entity.
 */
public final class MdxEffect<T extends StationaryMdxProjectile> {
    private final Level level;
    private final T entity;
    private boolean spawned;

    private MdxEffect(Level level, T entity, Entity owner) {
        this.level = level;
        this.entity = entity;
        entity.setOwner(owner);
    }

    /** An animated effect owned by the entity (e.g. the caster). */
    public static MdxEffect<AnimatedMdxProjectile> animated(Level level, Entity owner) {
        return new MdxEffect<>(level, new AnimatedMdxProjectile(MdxEntityTypes.ANIMATED_MDX_PROJECTILE, level), owner);
    }

    public MdxEffect<T> model(Wc3Id model) {
        entity.setMdxModel(model);
        return this;
    }

    /** Model scale as the reader uses it (1/128 is a 100% WC3 model). */
    public MdxEffect<T> scale(float scale) {
        entity.setMdxModelScale(scale);
        return this;
    }

    /** Model offset from the entity position, in blocks (drawing only: nothing to keep here). */
    public MdxEffect<T> offset(float x, float y, float z) {
        return this;
    }

    /** Ticks until the effect ends (then its death animation plays, if configured, or it is removed). */
    public MdxEffect<T> lifespanTicks(int ticks) {
        entity.setMdxLifespanTicks(ticks);
        return this;
    }

    /** Lighting is drawing only: nothing to keep here. */
    public MdxEffect<T> fullBright() {
        return this;
    }

    public MdxEffect<T> litByWorld() {
        return this;
    }

    public MdxEffect<T> birth(String animation, int ticks) {
        entity.configureBirth(animation, ticks);
        return this;
    }

    public MdxEffect<T> loop(String animation) {
        entity.configureLoop(animation);
        return this;
    }

    public MdxEffect<T> onceAndHold(String animation) {
        entity.configureOnceAndHold(animation);
        return this;
    }

    public MdxEffect<T> death(String animation, int ticks) {
        entity.configureDeath(animation, ticks);
        return this;
    }

    /** Fades the model out over the last ticks before removal (drawing only). */
    public MdxEffect<T> fadeBeforeRemoval(int ticks) {
        entity.setMdxFade(ticks);
        return this;
    }

    public T build() {
        return entity;
    }

    /** Places the effect at the position with its current facing and adds it to the level. */
    public T spawnAt(Vec3 position) {
        return spawnAt(position, entity.getHorizontalFacingDeg(), entity.getVerticalFacingDeg());
    }

    /**
     * Places the effect at the position facing yaw / pitch (degrees) and adds it to the level.
     * Null when the level refuses it. A second call returns the already spawned entity.
     */
    public T spawnAt(Vec3 position, float yawDeg, float pitchDeg) {
        if (spawned) {
            return entity.m_213877_() ? null : entity;
        }
        entity.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        entity.setHorizontalFacingDeg(yawDeg);
        entity.setVerticalFacingDeg(pitchDeg);
        spawned = true;
        return level.m_7967_(entity) ? entity : null;
    }
}
