/*
 * Keeps the open cast sessions of each player, keyed by UUID, in one static map. canCast allows at
 * most 8 at once and requires the caster to pass the m_6084_, m_213877_ and m_5833_ checks and not
 * be stunned. open registers a session; sessions remove themselves through forget when they close,
 * and cancelAll and clear cancel them in bulk.
 */
package com.jalletix.spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class SpellRuntime {
    public static final int MAX_CASTS_PER_PLAYER = 8;
    private static final Map<UUID, Set<CastSession>> CASTS = new HashMap<>();

    private SpellRuntime() {
    }

    public static boolean canCast(ServerPlayer caster) {
        return caster.m_6084_() && !caster.m_213877_() && !caster.m_5833_()
                && !StunEvents.isStunned(caster)
                && CASTS.getOrDefault(caster.m_20148_(), Set.of()).size() < MAX_CASTS_PER_PLAYER;
    }

    static CastSession open(SpellContext context) {
        // The caster must also be in the context's level.
        if (!canCast(context.caster()) || context.caster().m_284548_() != context.level()) {
            return null;
        }
        // A cast ID the player already has open returns null, so a repeated ID cannot start a
        // second session.
        if (CASTS.getOrDefault(context.caster().m_20148_(), Set.of()).stream()
                .anyMatch(existing -> existing.context().castId().equals(context.castId()))) {
            return null;
        }
        CastSession cast = new CastSession(context);
        CASTS.computeIfAbsent(context.caster().m_20148_(), ignored -> new HashSet<>()).add(cast);
        return cast;
    }

    static void forget(CastSession cast) {
        UUID owner = cast.context().caster().m_20148_();
        Set<CastSession> casts = CASTS.get(owner);
        if (casts != null) {
            casts.remove(cast);
            // Empty sets are dropped so idle players leave no map entry.
            if (casts.isEmpty()) {
                CASTS.remove(owner);
            }
        }
    }

    public static void cancelAll(ServerPlayer caster) {
        // Iterates a copy, because cancel closes the session, which calls forget and removes it
        // from this set.
        for (CastSession cast : new ArrayList<>(CASTS.getOrDefault(caster.m_20148_(), Set.of()))) {
            cast.cancel();
        }
        StunEvents.removeTarget(caster);
    }

    public static void clear() {
        ArrayList<CastSession> casts = new ArrayList<>();
        CASTS.values().forEach(casts::addAll);
        casts.forEach(CastSession::cancel);
        // Canceled sessions have already forgotten themselves; this clears whatever remains.
        CASTS.clear();
        StunEvents.clear();
    }
}
