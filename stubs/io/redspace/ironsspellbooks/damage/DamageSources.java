// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.damage;

import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.util.Utils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;

public final class DamageSources {
    /**
     * Spell damage on a living target: SpellDamageEvent first (canceled: no hit, false), then the event's amount x
     * getResist, through the entity's hurt. Anything else is a plain hurt.
     */
    public static boolean applyDamage(Entity target, float baseAmount, DamageSource source) {
        if (target instanceof LivingEntity living && source instanceof SpellDamageSource spellSource) {
            SpellDamageEvent event = new SpellDamageEvent(living, baseAmount, spellSource);
            if (MinecraftForge.EVENT_BUS.post(event)) return false;
            float amount = event.getAmount() * getResist(living, spellSource.spell().getSchoolType());
            return living.m_6469_(source, amount);
        }
        return target.m_6469_(source, baseAmount);
    }

    /** 2 - softCap(SPELL_RESIST x the school's resistance): 1 for no resistance, lower for more. */
    public static float getResist(LivingEntity entity, SchoolType school) {
        double base = entity.m_21051_(AttributeRegistry.SPELL_RESIST.get()) == null ? 1.0 : entity.m_21133_(AttributeRegistry.SPELL_RESIST.get());
        double total = school == null ? base : school.getResistanceFor(entity) * base;
        return (float) (2 - Utils.softCapFormula(total));
    }
}
