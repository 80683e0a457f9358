// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Fixed-size array of spell entries. Tag layout under ISB_Spells: maxSpells, mustEquip, improved, spellWheel and
 * "data", a list of {id, level, locked, index}.
 */
public class SpellContainer implements ISpellContainerMutable {
    private final SpellData[] slots;
    private final boolean spellWheel;
    private final boolean mustEquip;
    private boolean improved;

    public SpellContainer(int maxSpells, boolean spellWheel, boolean mustEquip) {
        this.slots = new SpellData[Math.max(0, maxSpells)];
        this.spellWheel = spellWheel;
        this.mustEquip = mustEquip;
    }

    private SpellContainer(SpellContainer other) {
        this(other.slots.length, other.spellWheel, other.mustEquip);
        System.arraycopy(other.slots, 0, slots, 0, slots.length);
        improved = other.improved;
    }

    @Override public int getMaxSpellCount() { return slots.length; }

    @Override public boolean isEmpty() {
        for (SpellData slot : slots) if (slot != null) return false;
        return true;
    }

    @Override public SpellData getSpellAtIndex(int index) {
        return index >= 0 && index < slots.length && slots[index] != null ? slots[index] : SpellData.EMPTY;
    }

    @Override public int getIndexForSpell(AbstractSpell spell) {
        for (int i = 0; i < slots.length; i++) if (slots[i] != null && slots[i].getSpell() == spell) return i;
        return -1;
    }

    @Override public List<SpellSlot> getActiveSpells() {
        List<SpellSlot> active = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) if (slots[i] != null) active.add(SpellSlot.of(slots[i], i));
        return active;
    }

    @Override public boolean mustEquip() { return mustEquip; }

    @Override public boolean isImproved() { return improved; }

    @Override public boolean spellWheel() { return spellWheel; }

    @Override public ISpellContainerMutable mutableCopy() { return new SpellContainer(this); }

    @Override public ISpellContainer toImmutable() { return new SpellContainer(this); }

    @Override public boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked) {
        if (spell == null || index < 0 || index >= slots.length || slots[index] != null || getIndexForSpell(spell) >= 0) return false;
        slots[index] = new SpellData(spell, level, locked);
        return true;
    }

    @Override public boolean removeSpellAtIndex(int index) {
        if (index < 0 || index >= slots.length || slots[index] == null) return false;
        slots[index] = null;
        return true;
    }

    /** Reads the container kept in the stack's tag, or null when there is none. */
    public static SpellContainer read(ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        if (stack.m_41619_() || root == null || !root.m_128425_(SPELL_CONTAINER_KEY, 10)) return null;
        CompoundTag tag = root.m_128469_(SPELL_CONTAINER_KEY);
        SpellContainer container = new SpellContainer(tag.m_128451_("maxSpells"), tag.m_128471_("spellWheel"), tag.m_128471_("mustEquip"));
        container.improved = tag.m_128471_("improved");
        ListTag data = tag.m_128437_("data", 10);
        for (int i = 0; i < data.size(); i++) {
            CompoundTag entry = data.m_128728_(i);
            int index = entry.m_128451_("index");
            AbstractSpell spell = SpellRegistry.getSpell(entry.m_128461_("id"));
            if (index >= 0 && index < container.slots.length && spell != SpellRegistry.none()) {
                container.slots[index] = new SpellData(spell, entry.m_128451_("level"), entry.m_128471_("locked"));
            }
        }
        return container;
    }

    /** Writes any container into the stack's tag. */
    public static void write(ItemStack stack, ISpellContainer container) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("maxSpells", container.getMaxSpellCount());
        tag.m_128379_("mustEquip", container.mustEquip());
        tag.m_128379_("improved", container.isImproved());
        tag.m_128379_("spellWheel", container.spellWheel());
        ListTag data = new ListTag();
        for (SpellSlot slot : container.getActiveSpells()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", slot.getSpell().getSpellId());
            entry.m_128405_("level", slot.getLevel());
            entry.m_128379_("locked", slot.spellData().isLocked());
            entry.m_128405_("index", slot.index());
            data.add(entry);
        }
        tag.m_128365_("data", data);
        stack.m_41784_().m_128365_(SPELL_CONTAINER_KEY, tag);
    }
}
