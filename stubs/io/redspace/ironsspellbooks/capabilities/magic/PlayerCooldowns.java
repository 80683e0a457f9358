// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.HashMap;
import java.util.Map;

/** A player's spell cooldowns by spell id; the server tick counts them down. */
public class PlayerCooldowns {
    private final Map<String, CooldownInstance> spellCooldowns = new HashMap<>();

    public Map<String, CooldownInstance> getSpellCooldowns() { return spellCooldowns; }

    public void addCooldown(AbstractSpell spell, int ticks) { addCooldown(spell.getSpellId(), ticks); }

    public void addCooldown(String spellId, int ticks) {
        if (ticks > 0) spellCooldowns.put(spellId, new CooldownInstance(ticks));
    }

    public boolean isOnCooldown(AbstractSpell spell) { return spellCooldowns.containsKey(spell.getSpellId()); }

    /** Counts every cooldown down by ticks and drops the finished ones. */
    public void tick(int ticks) {
        spellCooldowns.values().removeIf(cooldown -> {
            cooldown.decrementBy(ticks);
            return cooldown.getCooldownRemaining() <= 0;
        });
    }
}
