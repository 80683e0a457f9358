// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.capabilities.magic;

/** One running spell cooldown: its full length and the ticks left. */
public class CooldownInstance {
    private final int spellCooldown;
    private int remainingCooldown;

    public CooldownInstance(int spellCooldown) { this(spellCooldown, spellCooldown); }

    public CooldownInstance(int spellCooldown, int remaining) {
        this.spellCooldown = spellCooldown;
        this.remainingCooldown = remaining;
    }

    public void decrementBy(int ticks) { remainingCooldown -= ticks; }

    public int getSpellCooldown() { return spellCooldown; }

    public int getCooldownRemaining() { return remainingCooldown; }
}
