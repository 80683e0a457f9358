/*
 * Stuns entities by keeping one StunState per entity in a static map keyed by UUID. Each state
 * holds the entity object, its position when the stun began, the mob's saved flag and a per-cast
 * expiry map. apply creates or extends a state. The END-phase server tick drops expired sources,
 * then either releases the target or puts it back at its anchor. The event handlers cancel
 * attacks, interactions, item use and block breaking for any entity isStunned reports. The saved
 * flag is also written to persistent data so onEntityJoin can put it back after a reload.
 */
package com.jalletix.spell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Tracks stunned entities, holds them in place and cancels their actions.
 */
public final class StunEvents {
    /**
     * Persistent-data key that holds the mob's m_21525_ value from before the stun, so
     * onEntityJoin can restore it if the mob loads again while the key is still present.
     */
    private static final String SAVED_AI = "jalletix.stunOriginalNoAi";
    /**
     * Lookups compare the stored entity object by identity, so a different object with the same
     * UUID is not treated as stunned.
     */
    private static final Map<UUID, StunState> STUNS = new HashMap<>();

    private StunEvents() {
    }

    /**
     * Applies or extends a non-damaging stun identified by the originating cast.
     */
    static void apply(SpellContext cast, LivingEntity target, int durationTicks) {
        // Zero or negative durations are ignored, as are targets that fail m_6084_ or whose level
        // has f_46443_ set.
        if (durationTicks <= 0 || !target.m_6084_() || target.m_9236_().f_46443_) {
            return;
        }

        StunState state = STUNS.get(target.m_20148_());
        // A state whose stored object is a different entity with this UUID is stale. Its mob flag
        // is restored, and a fresh state anchored at the new object's position replaces it.
        if (state != null && state.target != target) {
            state.restore();
            STUNS.remove(target.m_20148_());
            state = null;
        }
        if (state == null) {
            state = new StunState(target);
            STUNS.put(target.m_20148_(), state);
        }

        // Each cast keeps one expiry tick, equal to the current game time plus the duration, and a
        // repeat from the same cast keeps the later value. At time 1000, a 40-tick stun and then a
        // 20-tick stun from one cast leave 1040, while another cast adds its own entry.
        state.sources.merge(cast.castId(), target.m_9236_().m_46467_() + durationTicks, Math::max);
        target.m_5810_();
        target.m_8127_();
        // Holding right away pins the target before the next server tick runs.
        state.hold();
    }

    /**
     * True only where f_46443_ is false, for the exact tracked object, while some expiry is later
     * than now. An expiry equal to now counts as ended, which matches the tick pruning.
     */
    public static boolean isStunned(LivingEntity target) {
        if (target.m_9236_().f_46443_) {
            return false;
        }
        StunState state = STUNS.get(target.m_20148_());
        if (state == null || state.target != target || !target.m_6084_()) {
            return false;
        }
        long now = target.m_9236_().m_46467_();
        return state.sources.values().stream().anyMatch(expiry -> expiry > now);
    }

    /**
     * Drops the given cast's stun sources, releasing targets left with none.
     */
    static void cancelCast(UUID castId) {
        // Removing through the iterator lets released states leave the map during the loop.
        Iterator<StunState> iterator = STUNS.values().iterator();
        while (iterator.hasNext()) {
            StunState state = iterator.next();
            state.sources.remove(castId);
            if (state.sources.isEmpty()) {
                state.restore();
                iterator.remove();
            }
        }
    }

    /**
     * Removes only when the tracked object is this entity, so a leave event from an old object
     * does not end a stun on a newer object with the same UUID.
     */
    static void removeTarget(LivingEntity target) {
        StunState state = STUNS.get(target.m_20148_());
        if (state != null && state.target == target) {
            STUNS.remove(target.m_20148_());
            state.restore();
        }
    }

    static void clear() {
        // Every mob gets its pre-stun flag back before the map is emptied.
        STUNS.values().forEach(StunState::restore);
        STUNS.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, and only in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Iterator<StunState> iterator = STUNS.values().iterator();
        while (iterator.hasNext()) {
            StunState state = iterator.next();
            // Game time comes from each target's own level, so targets in different levels use
            // their own clocks.
            long now = state.target.m_9236_().m_46467_();
            state.sources.values().removeIf(expiry -> expiry <= now);
            // Releases the target if it fails m_6084_, if m_213877_ is true, or if every source
            // has expired. Any other target is held again this tick.
            if (!state.target.m_6084_() || state.target.m_213877_() || state.sources.isEmpty()) {
                state.restore();
                iterator.remove();
            } else {
                state.hold();
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        CompoundTag data = mob.getPersistentData();
        // A key still present on join means the mob was saved while stunned. The mob gets its
        // pre-stun value back and the key is dropped.
        if (data.m_128441_(SAVED_AI)) {
            mob.m_21557_(data.m_128471_(SAVED_AI));
            data.m_128473_(SAVED_AI);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living) {
            // Releasing on leave stops the map from keeping entities that left the level.
            removeTarget(living);
        }
    }

    /**
     * Blocks melee and direct entity attacks initiated by stunned entities.
     */
    @SubscribeEvent
    public static void onMeleeDamage(LivingAttackEvent event) {
        // The stun check looks at the source's m_7639_ entity, not the victim. Only the three
        // listed damage types are cancelled here.
        Entity source = event.getSource().m_7639_();
        boolean melee = event.getSource().m_276093_(DamageTypes.f_268566_)
                || event.getSource().m_276093_(DamageTypes.f_268511_)
                || event.getSource().m_276093_(DamageTypes.f_268464_);
        if (melee && source instanceof LivingEntity living && isStunned(living)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (isStunned(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent event) {
        // Only cancelable subtypes are cancelled, because Forge throws when setCanceled is called
        // on an event that is not cancelable.
        if (event.isCancelable() && isStunned(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUse(LivingEntityUseItemEvent.Start event) {
        if (isStunned(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (isStunned(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    /**
     * Per-target record holding the entity, its position when the state was created, the mob's
     * original flag, and a map from cast id to expiry tick.
     */
    private static final class StunState {
        private final LivingEntity target;
        private final Vec3 anchor;
        private final boolean originalNoAi;
        private final Map<UUID, Long> sources = new HashMap<>();

        private StunState(LivingEntity target) {
            this.target = target;
            this.anchor = target.m_20182_();
            // Non-mob targets record false and have no mob flag changed.
            this.originalNoAi = target instanceof Mob mob && mob.m_21525_();
            if (target instanceof Mob mob) {
                // The original flag is saved to persistent data before it is overwritten, so it
                // survives a save while the mob is stunned.
                mob.getPersistentData().m_128379_(SAVED_AI, originalNoAi);
                mob.m_21557_(true);
                mob.m_21573_().m_26573_();
            }
        }

        /** Keeps the target motionless at its anchor position. */
        private void hold() {
            // Velocity and fall value are reset on every call. The position is reset only when the
            // squared distance from the anchor exceeds 0.0001, which is 0.01 blocks.
            target.m_20256_(Vec3.f_82478_);
            target.f_19864_ = true;
            target.f_19789_ = 0.0F;
            if (target.m_20238_(anchor) > 0.0001) {
                // Server players are moved through their f_8906_ connection, keeping their current
                // yaw and pitch. Other entities are set directly.
                if (target instanceof ServerPlayer player) {
                    player.f_8906_.m_9774_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, player.m_146908_(),
                            player.m_146909_());
                } else {
                    target.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
                }
            }
        }

        private void restore() {
            // Only mobs have state to undo, so other targets need nothing restored.
            if (target instanceof Mob mob) {
                mob.m_21557_(originalNoAi);
                mob.getPersistentData().m_128473_(SAVED_AI);
            }
        }
    }
}
