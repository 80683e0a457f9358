// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.spells;

/** Extra per-cast state a spell keeps in MagicData; reset() runs when the cast state is cleared. */
@FunctionalInterface
public interface ICastData {
    void reset();
}
