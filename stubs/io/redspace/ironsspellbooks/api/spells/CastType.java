// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.spells;

/** How a spell is cast: INSTANT casts on the next server tick. */
public enum CastType {
    INSTANT
}
