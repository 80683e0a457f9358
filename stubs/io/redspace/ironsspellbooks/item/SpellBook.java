// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A spell book: a container of maxSpellSlots entries that must be equipped (Curios "spellbook" slot) to cast. */
public class SpellBook extends Item {
    private final int maxSpellSlots;

    public SpellBook(int maxSpellSlots) {
        super(new Item.Properties().m_41487_(1));
        this.maxSpellSlots = maxSpellSlots;
    }

    /** Gives the stack an empty container (spell wheel, must equip) unless it already has one. */
    public void initializeSpellContainer(ItemStack stack) {
        if (stack == null || ISpellContainer.isSpellContainer(stack)) return;
        ISpellContainer.set(stack, ISpellContainer.create(maxSpellSlots, true, true));
    }
}
