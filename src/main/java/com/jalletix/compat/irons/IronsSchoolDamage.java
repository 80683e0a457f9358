package com.jalletix.compat.irons;

import com.jalletix.spell.SpellContext;

import io.redspace.ironsspellbooks.damage.DamageSources;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/** Scales custom spell damage by the carrier spell's Iron's spell power. */
public final class IronsSchoolDamage {
    private IronsSchoolDamage() {}

    public static SpellContext prepare(SpellContext context, CarrierSpell carrier) {
        // Only one damage profile per context, so spell power is never applied twice.
        if (context.damageProfile() != null) {
            throw new IllegalStateException("Spell damage has already been prepared");
        }
        // Spell power is captured once here, so later changes to the caster
        // cannot affect an in-flight compiled action.
        float power = carrier.getSpellPower(1, context.caster());
        // NaN, infinite or negative power would give meaningless or negative damage, so the whole
        // preparation fails instead.
        if (!Float.isFinite(power) || power < 0) {
            throw new IllegalArgumentException("Invalid spell power");
        }
        return context.withDamageProfile((cast, target, baseDamage) -> {
            // Clamp the scaled damage to the float range.
            float amount = (float) Math.min((double) baseDamage * power, Float.MAX_VALUE);
            // Power 0 or non-positive base damage applies nothing and reports no hit.
            if (amount <= 0) {
                return false;
            }
            return DamageSources.applyDamage(target, amount, new ActionDamageSource(cast.caster(), carrier));
        });
    }

    private static final class ActionDamageSource extends SpellDamageSource {
        private ActionDamageSource(Entity caster, CarrierSpell carrier) {
            // The caster is both the direct and the causing entity.
            super(caster, caster, null, carrier);
        }

        @Override
        public boolean m_269533_(TagKey<DamageType> tag) {
            // Adds this one tag on top of those the superclass reports.
            return tag.equals(DamageTypeTags.f_273918_) || super.m_269533_(tag);
        }
    }
}
