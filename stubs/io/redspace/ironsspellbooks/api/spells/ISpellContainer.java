// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Spells kept in an item's tag under {@link #SPELL_CONTAINER_KEY}. get() reads a fresh copy: changes reach the stack
 * only through set().
 */
public interface ISpellContainer {
    String SPELL_CONTAINER_KEY = "ISB_Spells";

    int getMaxSpellCount();

    boolean isEmpty();

    /** The entry at index, or SpellData.EMPTY when the index is empty or out of range. */
    SpellData getSpellAtIndex(int index);

    /** Index of the entry holding this spell, or -1. */
    int getIndexForSpell(AbstractSpell spell);

    /** Filled entries in index order. */
    List<SpellSlot> getActiveSpells();

    boolean mustEquip();

    boolean isImproved();

    boolean spellWheel();

    ISpellContainerMutable mutableCopy();

    /** The container in the stack's tag, or null when the stack has none. */
    static ISpellContainer get(ItemStack stack) {
        return stack == null ? null : SpellContainer.read(stack);
    }

    static boolean isSpellContainer(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41783_() != null && stack.m_41783_().m_128441_(SPELL_CONTAINER_KEY);
    }

    static void set(ItemStack stack, ISpellContainer container) {
        SpellContainer.write(stack, container);
    }

    static ISpellContainer create(int maxSpells, boolean spellWheel, boolean mustEquip) {
        return new SpellContainer(maxSpells, spellWheel, mustEquip);
    }

    /** A one-entry scroll container (no spell wheel, no equipping) holding spell at index 0, written into stack. */
    static ISpellContainer createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        SpellContainer container = new SpellContainer(1, false, false);
        container.addSpellAtIndex(spell, level, 0, false);
        set(stack, container);
        return container;
    }
}
