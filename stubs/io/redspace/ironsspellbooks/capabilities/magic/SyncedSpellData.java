// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.gui.overlays.SpellSelection;

/** The part of a player's magic data the client sees: here the spell wheel selection. */
public class SyncedSpellData {
    private SpellSelection spellSelection = new SpellSelection();

    public SpellSelection getSpellSelection() { return spellSelection; }

    public void setSpellSelection(SpellSelection selection) {
        this.spellSelection = selection == null ? new SpellSelection() : selection;
    }
}
