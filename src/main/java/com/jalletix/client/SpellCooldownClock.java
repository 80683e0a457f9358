package com.jalletix.client;

import com.jalletix.network.SpellCooldownState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The HUD's copy of the server's cooldown snapshot, measured on the client tick clock. Times are
 * in ticks; only differences between client ticks matter, so the server's clock is never needed.
 */
final class SpellCooldownClock {
    /** A timer ends at the client tick end and lasts total ticks in all. */
    private record Timer(long end, int total) { }

    private final Map<UUID, Timer> timers = new HashMap<>();

    /**
     * Each packet is the full snapshot of the player's running timers, so it replaces every stored
     * entry; an empty list ends them all. A timer received at tick 100 with 37 remaining ends at
     * tick 137.
     */
    void receive(List<SpellCooldownState> cooldowns, long now) {
        timers.clear();
        for (SpellCooldownState cooldown : cooldowns) {
            timers.put(cooldown.spellId(), new Timer(now + cooldown.remainingTicks(), cooldown.totalTicks()));
        }
    }

    /** Remaining ticks at now, capped at the total like the server; 0 for an unknown spell. */
    double remaining(UUID spellId, double now) {
        Timer timer = timers.get(spellId);
        return timer == null ? 0.0 : Math.max(0.0, Math.min(timer.total(), timer.end() - now));
    }

    /** Share of the cooldown still left, from 0 to 1; above 0 whenever remaining is. */
    double fraction(UUID spellId, double now) {
        Timer timer = timers.get(spellId);
        return timer == null ? 0.0 : Math.min(1.0, remaining(spellId, now) / timer.total());
    }

    /** Called together with the clock reset, so no stored end outlives the clock it was taken on. */
    void clear() {
        timers.clear();
    }
}
