/*
 * Keeps, in one server-wide saved-data record, each player's equipped spell UUID and a
 * fixed-length list of slot bindings. load rebuilds both maps from NBT and quietly skips malformed
 * slot entries; m_7176_ writes them back with only the occupied slots, each under its index, so
 * gaps survive a round trip. slots reconciles the stored bindings against the player's current
 * spell IDs through PersonalSpellSlots and marks the record dirty only when the result changes.
 * equip marks it dirty on every call.
 */
package com.jalletix.server;

import com.jalletix.compat.irons.IronsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists every player's one equipped spell and ten stable Iron slots. */
final class SpellBookSavedData extends SavedData {
    /**
     * Owner UUID to equipped spell UUID. Players with nothing equipped have no entry.
     */
    private final Map<UUID, UUID> equipped = new HashMap<>();
    /**
     * Owner UUID to an unmodifiable list indexed by slot, with null for a vacant slot.
     */
    private final Map<UUID, List<UUID>> ironSlots = new HashMap<>();

    /**
     * Returns one shared instance per server under the name "jalletix_books". load reads an
     * existing file, and the constructor supplies a fresh one.
     */
    static SpellBookSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                SpellBookSavedData::load, SpellBookSavedData::new, "jalletix_books");
    }

    static SpellBookSavedData load(CompoundTag root) {
        SpellBookSavedData data = new SpellBookSavedData();
        // Type 10 asks for a list of compound tags; a missing key yields an empty list. Entries
        // that lack either UUID are skipped, not partly restored.
        for (Tag item : root.m_128437_("players", 10)) {
            CompoundTag entry = (CompoundTag) item;
            if (entry.m_128403_("owner") && entry.m_128403_("equipped")) {
                data.equipped.put(entry.m_128342_("owner"), entry.m_128342_("equipped"));
            }
        }
        for (Tag item : root.m_128437_("ironSlots", 10)) {
            CompoundTag entry = (CompoundTag) item;
            if (!entry.m_128403_("owner")) continue;
            // Every loaded owner starts with SLOT_COUNT nulls, so saved indices land in their
            // absolute positions, whatever order or number of entries the file holds.
            List<UUID> slots = new ArrayList<>(Collections.nCopies(IronsCompat.SLOT_COUNT, null));
            for (Tag value : entry.m_128437_("slots", 10)) {
                CompoundTag slot = (CompoundTag) value;
                // A missing or non-int index reads as 0 here, so the int-type check (tag type 3)
                // on the next line is what rejects it. Otherwise a string "0" would land in slot
                // 0.
                int index = slot.m_128451_("slot");
                if (slot.m_128425_("slot", 3) && index >= 0
                        && index < IronsCompat.SLOT_COUNT && slots.get(index) == null
                        && slot.m_128403_("spell")) {
                    UUID id = slot.m_128342_("spell");
                    // A duplicate spell must not occupy two slots; the first valid binding wins.
                    if (!slots.contains(id)) {
                        slots.set(index, id);
                    }
                }
            }
            data.ironSlots.put(entry.m_128342_("owner"), Collections.unmodifiableList(slots));
        }
        return data;
    }

    UUID equipped(UUID player) {
        return equipped.get(player);
    }

    /** Absolute slot indices remain stable, even if an unrelated spell file is removed. */
    List<UUID> slots(UUID player, List<UUID> saved) {
        // An unknown player starts from an empty list; PersonalSpellSlots.reconcile decides how
        // the saved IDs are placed.
        List<UUID> previous = ironSlots.getOrDefault(player, List.of());
        List<UUID> current = PersonalSpellSlots.reconcile(previous, saved);
        // Comparing first avoids marking the record dirty, and so rewriting the file, every time
        // an unchanged listing is requested.
        if (!previous.equals(current)) {
            ironSlots.put(player, current);
            m_77762_();
        }
        return current;
    }

    /**
     * A null spell clears the selection. The record is marked dirty even when the value does not
     * change.
     */
    void equip(UUID player, UUID spell) {
        if (spell == null) {
            equipped.remove(player);
        } else {
            equipped.put(player, spell);
        }
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        equipped.forEach((owner, spell) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("owner", owner);
            entry.m_128362_("equipped", spell);
            list.add(entry);
        });
        root.m_128365_("players", list);
        ListTag bindings = new ListTag();
        ironSlots.forEach((owner, slots) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("owner", owner);
            ListTag values = new ListTag();
            // Null slots are left out, but each stored entry keeps its index, so a list such as
            // [null, a, b] reloads with a still in slot 1.
            for (int index = 0; index < slots.size(); index++) {
                if (slots.get(index) != null) {
                    CompoundTag slot = new CompoundTag();
                    slot.m_128405_("slot", index);
                    slot.m_128362_("spell", slots.get(index));
                    values.add(slot);
                }
            }
            entry.m_128365_("slots", values);
            bindings.add(entry);
        });
        root.m_128365_("ironSlots", bindings);
        return root;
    }
}
