// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.spells;

/** A filled container entry together with its index in the container. */
public record SpellSlot(SpellData spellData, int index) {
    public static SpellSlot of(SpellData data, int index) { return new SpellSlot(data, index); }

    public AbstractSpell getSpell() { return spellData.getSpell(); }

    public int getLevel() { return spellData.getLevel(); }
}
