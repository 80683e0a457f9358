// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.spells;

/** Editable copy of a container; write it back with ISpellContainer.set(stack, copy.toImmutable()). */
public interface ISpellContainerMutable extends ISpellContainer {
    /** Puts the spell at index when that index is free and the container does not hold the spell yet. */
    boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked);

    boolean removeSpellAtIndex(int index);

    ISpellContainer toImmutable();
}
