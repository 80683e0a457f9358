/*
 * Places saved spell ids into a fixed row of IronsCompat.SLOT_COUNT slots. Ids that are still
 * saved keep their previous slot, and new ids fill empty slots in the saved order. For example,
 * with three slots, previous [A, null, C] and saved [C, B, A], the first pass keeps A and C, and B
 * then lands in slot 1, giving [A, B, C].
 */
package com.jalletix.server;

import com.jalletix.compat.irons.IronsCompat;
import com.jalletix.custom.PlayerSpellStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class PersonalSpellSlots {
    private PersonalSpellSlots() {}

    static List<UUID> reconcile(List<UUID> previousSlots, List<UUID> savedIds) {
        // Null entries and duplicate ids are rejected, as is a list longer than MAX_SPELLS, so
        // each id can hold at most one slot.
        if (savedIds.size() > PlayerSpellStore.MAX_SPELLS || savedIds.stream().anyMatch(Objects::isNull)
                || new HashSet<>(savedIds).size() != savedIds.size()) {
            throw new IllegalArgumentException("Expected at most ten distinct saved spell IDs");
        }

        List<UUID> slots = new ArrayList<>(Collections.nCopies(IronsCompat.SLOT_COUNT, null));
        Set<UUID> remaining = new HashSet<>(savedIds);
        // Previous entries beyond the slot count are ignored, and a shorter previous list leaves
        // the remaining slots free.
        int retainedSlots = Math.min(slots.size(), previousSlots.size());
        for (int index = 0; index < retainedSlots; index++) {
            UUID previous = previousSlots.get(index);
            // remove succeeds only for an id that is still saved and not yet placed, so dropped
            // spells free their slots.
            if (previous != null && remaining.remove(previous)) {
                slots.set(index, previous);
            }
        }
        // Deterministically preserve the saved book's order for newly occupied slots.
        for (UUID saved : savedIds) {
            if (remaining.remove(saved)) {
                // Each newly placed id takes the lowest free slot.
                slots.set(slots.indexOf(null), saved);
            }
        }
        return Collections.unmodifiableList(slots);
    }
}
