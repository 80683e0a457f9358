// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.spells;

/** Where a cast came from; decides whether mana is paid and cooldowns apply. */
public enum CastSource {
    SPELLBOOK(true, true), SWORD(true, true), NONE(false, false);

    private final boolean consumesMana;
    private final boolean respectsCooldown;

    CastSource(boolean consumesMana, boolean respectsCooldown) {
        this.consumesMana = consumesMana;
        this.respectsCooldown = respectsCooldown;
    }

    public boolean consumesMana() { return consumesMana; }

    public boolean respectsCooldown() { return respectsCooldown; }
}
