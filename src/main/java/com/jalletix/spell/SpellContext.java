/*
 * Immutable bundle that the actions of one cast read: caster, level, target point, direction and
 * cast ID, plus an optional damage profile and target entity. The shorter constructors set the
 * optional parts to null, and the compact constructor rejects null for the five required parts.
 */
package com.jalletix.spell;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** State shared by the actions of one spell cast. */
public record SpellContext(
        ServerPlayer caster,
        ServerLevel level,
        Vec3 target,
        Vec3 direction,
        java.util.UUID castId,
        SpellDamage.Profile damageProfile,
        LivingEntity targetEntity) {
    public SpellContext(ServerPlayer caster, ServerLevel level, Vec3 target, Vec3 direction, java.util.UUID castId) {
        this(caster, level, target, direction, castId, null, null);
    }

    public SpellContext(
            ServerPlayer caster,
            ServerLevel level,
            Vec3 target,
            Vec3 direction,
            java.util.UUID castId,
            SpellDamage.Profile damageProfile) {
        this(caster, level, target, direction, castId, damageProfile, null);
    }

    public SpellContext {
        Objects.requireNonNull(caster, "caster");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(castId, "castId");
    }

    /**
     * Copies every other component, including targetEntity. The profile must be non-null, so this
     * cannot clear one.
     */
    public SpellContext withDamageProfile(SpellDamage.Profile profile) {
        return new SpellContext(caster, level, target, direction, castId,
                java.util.Objects.requireNonNull(profile), targetEntity);
    }
}
