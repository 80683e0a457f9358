// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted on MinecraftForge.EVENT_BUS by DamageSources.applyDamage before spell damage is resisted and applied; the
 * amount can be changed, and canceling stops the hit.
 */
@Cancelable
public class SpellDamageEvent extends Event {
    private final LivingEntity entity;
    private final float originalAmount;
    private final SpellDamageSource spellDamageSource;
    private float amount;

    public SpellDamageEvent(LivingEntity target, float amount, SpellDamageSource source) {
        this.entity = target;
        this.originalAmount = amount;
        this.amount = amount;
        this.spellDamageSource = source;
    }

    public LivingEntity getEntity() { return entity; }

    public float getOriginalAmount() { return originalAmount; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }

    public SpellDamageSource getSpellDamageSource() { return spellDamageSource; }
}
