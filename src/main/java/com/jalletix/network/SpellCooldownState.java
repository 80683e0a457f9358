/*
 * Holds one spell's cooldown in ticks and rejects a null id, a total outside 1 to 72000, or a
 * remaining value below 1 or above the total.
 */
package com.jalletix.network;

import java.util.Objects;
import java.util.UUID;

/** Remaining and total cooldown of one spell, in ticks. */
public record SpellCooldownState(UUID spellId, int remainingTicks, int totalTicks) {

    public SpellCooldownState {
        Objects.requireNonNull(spellId, "spellId");
        if (totalTicks < 1 || totalTicks > 72000 || remainingTicks < 1 || remainingTicks > totalTicks) {
            throw new IllegalArgumentException("Invalid spell cooldown duration");
        }
    }
}
