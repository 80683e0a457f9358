/*
 * Works out where a player's spell is aimed: a block point along the look ray, plus a horizontal
 * direction, and a chosen living entity when the spell's actions reference "targetUnit". resolve
 * uses target() for the ray end, requiresTargetUnit to choose the mode, and in entity mode picks
 * the nearest candidate whose inflated box the eye-to-point segment enters and that passes
 * targetValid. targetValid can check again later from the stored hit offset, requiring the entity
 * to still be in range, in loaded blocks and unobstructed by colliders. All distance tests compare
 * squared distances against range squared plus 1e-7.
 */
package com.jalletix.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalletix.custom.SpellDefinition;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class SpellTargeting {
    private SpellTargeting() {
    }

    /**
     * entity and hitOffset are null in point mode; hitOffset is where the aim segment entered the
     * entity's box, relative to the entity's position.
     */
    record Aim(Vec3 point, Vec3 direction, LivingEntity entity, Vec3 hitOffset) {
    }

    static Aim resolve(ServerPlayer caster, SpellDefinition spell) {
        double range = spell.rangeBlocks();
        Vec3 point = target(caster, range);
        if (!requiresTargetUnit(spell)) {
            // Point mode flattens the eye-to-point vector onto x/z. If that is near zero length,
            // e.g. the ray ended at the caster's own feet column, it falls back to the yaw vector
            // (-sin yaw, 0, cos yaw).
            Vec3 direction = point.m_82546_(caster.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            if (direction.m_82556_() < 1.0E-8D) {
                double yaw = Math.toRadians(caster.m_146908_());
                direction = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
            }
            return new Aim(point, direction, null, null);
        }
        Vec3 start = caster.m_146892_();
        LivingEntity picked = null;
        Vec3 pickedOffset = null;
        double nearest = Double.POSITIVE_INFINITY;
        // Candidates come from the box spanning eye and aim point grown by 1 block, so entities
        // just beside the ray are considered. Each one still has to be crossed by the segment
        // itself.
        for (LivingEntity candidate : caster.m_284548_().m_6443_(LivingEntity.class,
                new AABB(start, point).m_82400_(1.0D), entity -> selectable(caster, entity))) {
            AABB box = candidate.m_20191_().m_82400_(candidate.m_6143_());
            // An eye already inside the box counts as distance 0; otherwise the first point where
            // the segment enters the box is used, and a segment that misses the box skips the
            // candidate.
            Vec3 intersection = box.m_82390_(start) ? start : box.m_82371_(start, point).orElse(null);
            if (intersection == null) {
                continue;
            }
            double distance = start.m_82557_(intersection);
            Vec3 hitOffset = intersection.m_82546_(candidate.m_20182_());
            // Keeps the entity nearest along the ray among those passing targetValid, so a closer
            // entity behind a wall or out of range does not hide one further away.
            if (distance < nearest && targetValid(caster, candidate, range, hitOffset)) {
                picked = candidate;
                pickedOffset = hitOffset;
                nearest = distance;
            }
        }
        if (picked == null) {
            // Entity mode never degrades to point mode: with no valid candidate the cast fails
            // with this message.
            throw new IllegalArgumentException("Aim at a visible living target within this spell's range.");
        }
        Vec3 direction = picked.m_20182_().m_82546_(caster.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        if (direction.m_82556_() < 1.0E-8D) {
            direction = Vec3.m_82498_(0.0F, caster.m_146908_());
        }
        return new Aim(picked.m_20182_(), direction, picked, pickedOffset);
    }

    /**
     * True when any top-level action, or any action in nested action arrays, takes "targetUnit" as
     * its target or position.
     */
    static boolean requiresTargetUnit(SpellDefinition spell) {
        JsonObject variables = spell.variables();
        return spell.actions().stream().anyMatch(action -> referencesTargetUnit(action, variables));
    }

    /**
     * Only array-valued children of an object are searched further, such as forEachNearby's
     * actions list; a nested object that is not inside an array is not searched.
     */
    private static boolean referencesTargetUnit(JsonElement value, JsonObject variables) {
        if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) {
                if (referencesTargetUnit(child, variables)) {
                    return true;
                }
            }
        } else if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            if (object.has("type") && (targetUnitInput(object.get("target"), variables)
                    || targetUnitInput(object.get("position"), variables))) {
                return true;
            }
            for (JsonElement child : object.asMap().values()) {
                if (child.isJsonArray() && referencesTargetUnit(child, variables)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A step expression matches if any of its values matches. A var reference is replaced once by
     * that name in variables, so {"var":"t"} with t = "targetUnit" matches, but a variable that
     * holds another expression does not.
     */
    private static boolean targetUnitInput(JsonElement input, JsonObject variables) {
        if (input != null && input.isJsonObject()) {
            JsonObject expression = input.getAsJsonObject();
            if (expression.has("step") && expression.has("values")) {
                for (JsonElement choice : expression.getAsJsonArray("values")) {
                    if (targetUnitInput(choice, variables)) {
                        return true;
                    }
                }
                return false;
            }
            JsonElement reference = expression.get("var");
            input = reference != null && reference.isJsonPrimitive() ? variables.get(reference.getAsString()) : null;
        }
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()
                && input.getAsString().equals("targetUnit");
    }

    /**
     * The UUID lookup must return this same instance, which rejects entities that have since been
     * replaced or left the caster's level.
     */
    static boolean targetValid(ServerPlayer caster, LivingEntity entity, double range, Vec3 hitOffset) {
        if (hitOffset == null || !selectable(caster, entity)
                || caster.m_284548_().m_8791_(entity.m_20148_()) != entity) {
            return false;
        }
        Vec3 eye = caster.m_146892_();
        AABB box = entity.m_20191_().m_82400_(entity.m_6143_());
        // Clamping the eye into the inflated box gives the box's closest point, so range is
        // measured to the nearest edge and not to the entity's position.
        Vec3 closest = new Vec3(
                Math.max(box.f_82288_, Math.min(box.f_82291_, eye.f_82479_)),
                Math.max(box.f_82289_, Math.min(box.f_82292_, eye.f_82480_)),
                Math.max(box.f_82290_, Math.min(box.f_82293_, eye.f_82481_)));
        if (eye.m_82557_(closest) > range * range + 1.0E-7D) {
            return false;
        }
        // The stored offset is re-applied to the entity's current position and clamped into its
        // current box, so a target that moved still yields a point on its box for the range and
        // line-of-sight checks.
        Vec3 hit = entity.m_20182_().m_82549_(hitOffset);
        Vec3 sight = new Vec3(
                Math.max(box.f_82288_, Math.min(box.f_82291_, hit.f_82479_)),
                Math.max(box.f_82289_, Math.min(box.f_82292_, hit.f_82480_)),
                Math.max(box.f_82290_, Math.min(box.f_82293_, hit.f_82481_)));
        if (eye.m_82557_(sight) > range * range + 1.0E-7D) {
            return false;
        }
        if (!loadedSegment(caster.m_284548_(), eye, sight)) {
            return false;
        }
        return caster.m_284548_().m_45547_(new ClipContext(eye, sight,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Besides the state checks on the entity, the block at its position must pass loaded().
     */
    private static boolean selectable(ServerPlayer caster, LivingEntity entity) {
        return entity != null && entity != caster && entity.m_6084_() && !entity.m_213877_()
                && entity.m_9236_() == caster.m_284548_() && !entity.m_5833_()
                && entity.m_6087_() && loaded(caster.m_284548_(), entity.m_20182_());
    }

    /**
     * The point is reduced to its containing block, and both level checks on that block must pass.
     */
    static boolean loaded(ServerLevel level, Vec3 point) {
        BlockPos block = BlockPos.m_274446_(point);
        return level.m_46805_(block) && level.m_6857_().m_61937_(block);
    }

    /**
     * Samples every half block including both ends, e.g. a 3.2-block segment gives ceil(6.4) = 7
     * steps and 8 samples; a zero-length segment still checks its endpoints via the minimum of 1
     * step.
     */
    private static boolean loadedSegment(ServerLevel level, Vec3 start, Vec3 end) {
        double distance = start.m_82554_(end);
        int steps = Math.max(1, (int) Math.ceil(distance * 2.0D));
        for (int step = 0; step <= steps; step++) {
            if (!loaded(level, start.m_165921_(end, step / (double) steps))) {
                return false;
            }
        }
        return true;
    }

    static Vec3 target(ServerPlayer caster, double range) {
        ServerLevel level = caster.m_284548_();
        Vec3 start = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        Vec3 end = start;
        // Walks out in half-block steps and stops at the first block that fails the level checks.
        // The min() makes the last sample land exactly on range: for range 7.3 the samples end
        // 7.0, then 7.3, then stop at 8.0. If the first sample fails, end stays at the eye.
        for (double distance = 0.5D; distance <= range + 0.5D; distance += 0.5D) {
            Vec3 candidate = start.m_82549_(look.m_82490_(Math.min(distance, range)));
            BlockPos block = BlockPos.m_274446_(candidate);
            if (!level.m_46805_(block) || !level.m_6857_().m_61937_(block)) {
                break;
            }
            end = candidate;
        }
        // The returned point is the first block collider hit between eye and end, or end itself
        // when nothing is hit.
        return level.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_82450_();
    }
}
