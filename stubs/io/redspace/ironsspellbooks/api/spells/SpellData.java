// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.spells.NoneSpell;

import java.util.Objects;

/** One spell entry of a container: the spell, its level and whether it is locked (cannot be extracted). */
public class SpellData {
    public static final SpellData EMPTY = new SpellData(NoneSpell.INSTANCE, 0, false);

    private final AbstractSpell spell;
    private final int spellLevel;
    private final boolean locked;

    public SpellData(AbstractSpell spell, int level, boolean locked) {
        this.spell = Objects.requireNonNull(spell, "spell");
        this.spellLevel = level;
        this.locked = locked;
    }

    public AbstractSpell getSpell() { return spell; }

    public int getLevel() { return spellLevel; }

    public boolean isLocked() { return locked; }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof SpellData data
                && data.spell == spell && data.spellLevel == spellLevel && data.locked == locked;
    }

    @Override public int hashCode() { return Objects.hash(spell.getSpellId(), spellLevel, locked); }

    @Override public String toString() { return spell.getSpellId() + " lvl " + spellLevel + (locked ? " (locked)" : ""); }
}
