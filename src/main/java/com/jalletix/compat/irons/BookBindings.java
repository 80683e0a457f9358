/*
 * Stores, in a compound tag on a spell book stack, the player who owns the book's custom spell
 * entries and the spell id bound to each numbered slot. bind writes the owner and one slot's id,
 * and belongsTo stops it from mixing owners on one book. matches and boundSpell read the data back
 * for a given player. remove clears a slot and drops the whole tag once the book's spell container
 * has no slotted CarrierSpell left.
 */
package com.jalletix.compat.irons;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class BookBindings {
    private static final String KEY = "jalletix_iron_bindings";

    private BookBindings() {}

    public static boolean belongsTo(ItemStack book, UUID owner) {
        CompoundTag root = book.m_41783_();
        // A book without the binding compound (tag type 10) counts as unowned, so any player may
        // claim it. Once the tag exists, only a stored owner equal to the given UUID passes.
        if (root == null || !root.m_128425_(KEY, 10)) return true;
        CompoundTag data = root.m_128469_(KEY); return data.m_128403_("owner") && data.m_128342_("owner").equals(owner);
    }

    public static boolean matches(ItemStack book, UUID owner, int slot, UUID spellId) {
        return matches(book, owner, slot, spellId, null);
    }

    /**
     * True only when the stack is not empty, the slot lies in 0 to SLOT_COUNT - 1, and the stored
     * owner and the slot's stored id both match. The book's container must also still hold the
     * spell: the given carrier itself if one is passed, otherwise any active CarrierSpell with the
     * same slot.
     */
    public static boolean matches(ItemStack book, UUID owner, int slot, UUID spellId, CarrierSpell carrier) {
        if (book.m_41619_() || slot < 0 || slot >= IronsCompat.SLOT_COUNT || spellId == null) return false;
        CompoundTag root = book.m_41783_(); if (root == null || !root.m_128425_(KEY, 10)) return false;
        CompoundTag data = root.m_128469_(KEY); String spellKey = "spell_" + slot;
        var spells = ISpellContainer.get(book);
        return data.m_128403_("owner") && data.m_128342_("owner").equals(owner) &&
                data.m_128403_(spellKey) && data.m_128342_(spellKey).equals(spellId) && spells != null &&
                (carrier != null ? spells.getIndexForSpell(carrier) >= 0 : spells.getActiveSpells().stream().anyMatch(spell ->
                        spell.getSpell() instanceof CarrierSpell active && active.slot() == slot));
    }

    /**
     * Returns null when the tag, the owner match or the slot key is absent.
     */
    public static UUID boundSpell(ItemStack book, UUID owner, int slot) {
        CompoundTag root = book.m_41783_(); if (root == null || !root.m_128425_(KEY, 10)) return null;
        CompoundTag data = root.m_128469_(KEY); String key = "spell_" + slot;
        return data.m_128403_("owner") && data.m_128342_("owner").equals(owner) && data.m_128403_(key) ?
                data.m_128342_(key) : null;
    }

    /**
     * Also throws for an out-of-range slot, with the same ownership message. Putting the compound
     * back under KEY keeps the update attached to the root even when the compound was not there
     * before.
     */
    public static void bind(ItemStack book, UUID owner, int slot, UUID spellId) {
        if (slot < 0 || slot >= IronsCompat.SLOT_COUNT || !belongsTo(book, owner)) throw new IllegalArgumentException("This book's custom spells belong to another player.");
        CompoundTag root = book.m_41784_(); CompoundTag data = root.m_128469_(KEY);
        data.m_128362_("owner", owner); data.m_128362_("spell_" + slot, spellId); root.m_128365_(KEY, data);
    }

    public static void remove(ItemStack book, int slot) {
        if (slot < 0 || slot >= IronsCompat.SLOT_COUNT) return;
        CompoundTag root = book.m_41783_(); if (root == null || !root.m_128425_(KEY, 10)) return;
        CompoundTag data = root.m_128469_(KEY); data.m_128473_("spell_" + slot);
        var spells = ISpellContainer.get(book);
        // The tag, owner included, stays while any active CarrierSpell with a slot of 0 or more
        // remains. It is deleted once none do, after which belongsTo lets another player claim the
        // book.
        if (spells != null && spells.getActiveSpells().stream().anyMatch(spell -> spell.getSpell() instanceof CarrierSpell active && active.slot() >= 0)) return;
        root.m_128473_(KEY);
    }
}
