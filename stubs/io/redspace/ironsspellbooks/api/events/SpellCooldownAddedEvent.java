// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted on MinecraftForge.EVENT_BUS when a cast puts a spell on cooldown. */
public class SpellCooldownAddedEvent extends Event {
    private final AbstractSpell spell;
    private final Player player;
    protected int effectiveCooldown;

    protected SpellCooldownAddedEvent(AbstractSpell spell, Player player, int effectiveCooldown) {
        this.spell = spell;
        this.player = player;
        this.effectiveCooldown = effectiveCooldown;
    }

    public AbstractSpell getSpell() { return spell; }

    public Player getEntity() { return player; }

    public int getEffectiveCooldown() { return effectiveCooldown; }

    /** Before the cooldown is added: the length can be changed, and canceling adds none. */
    @Cancelable
    public static class Pre extends SpellCooldownAddedEvent {
        public Pre(AbstractSpell spell, Player player, int effectiveCooldown) {
            super(spell, player, effectiveCooldown);
        }

        public void setEffectiveCooldown(int ticks) { effectiveCooldown = ticks; }
    }
}
