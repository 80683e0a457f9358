// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.compat;

/** Iron's Curios slot names. */
public final class Curios {
    public static final String SPELLBOOK_SLOT = "spellbook";
}
