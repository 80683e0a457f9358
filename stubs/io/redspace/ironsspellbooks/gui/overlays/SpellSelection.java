// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.gui.overlays;

/** The selected spell: the equipment slot of its container ("spellbook", "mainhand", ...) and its index there. */
public class SpellSelection {
    public String equipmentSlot;
    public int index;

    public SpellSelection() { this("", -1); }

    public SpellSelection(String equipmentSlot, int index) {
        this.equipmentSlot = equipmentSlot;
        this.index = index;
    }

    @Override public String toString() { return equipmentSlot + "#" + index; }
}
