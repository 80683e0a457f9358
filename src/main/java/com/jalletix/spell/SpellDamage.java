/*
 * Applies spell damage and suppresses knockback from it. forSpell may attach an Iron's Spellbooks
 * school profile when that mod is loaded and no profile is set. hurt checks the amount and level,
 * then marks the target in a thread-local while damage is applied. onLivingKnockBack cancels
 * server knockback on the marked entity. Damage goes through the context's profile if present,
 * otherwise through a source of the mod's spell damage type attributed to the caster.
 */
package com.jalletix.spell;

import com.jalletix.compat.irons.IronsCompat;
import com.jalletix.compat.irons.IronsSchoolDamage;
import com.jalletix.util.GeneralMethods;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

/**
 * Damage helper for spells. Without a damage profile it uses the mod's own damage type with the caster
 * as the attacker.
 */
public final class SpellDamage {
    private static final ResourceKey<DamageType> SPELL_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_,
            GeneralMethods.fromNamespaceAndPath("jalletix", "spell"));

    /**
     * Holds the entity currently being hurt on this thread; the knockback handler compares against
     * it by identity.
     */
    private static final ThreadLocal<LivingEntity> HURT_TARGET = new ThreadLocal<>();

    private SpellDamage() {
    }

    public static SpellContext forSpell(SpellContext context, String school) {
        // An existing profile wins, so calling forSpell again keeps the first one.
        if (context.damageProfile() != null || !ModList.get().isLoaded("irons_spellbooks")) {
            return context;
        }
        return IronsSchoolDamage.prepare(context, IronsCompat.export(school));
    }

    public static boolean hurt(SpellContext context, LivingEntity target, double amount) {
        if (!Double.isFinite(amount) || amount <= 0.0 || target.m_9236_() != context.level()) {
            return false;
        }
        // Clamping stops huge doubles from becoming infinity (1e300 becomes Float.MAX_VALUE). A
        // tiny positive double such as 1e-50 narrows to 0.0f and is rejected below.
        float damage = (float) Math.min(amount, Float.MAX_VALUE);
        if (damage <= 0.0f) {
            return false;
        }
        // The previous mark is saved and restored afterwards, so a nested hurt call inside the
        // damage does not lose the outer target.
        LivingEntity previousTarget = HURT_TARGET.get();
        HURT_TARGET.set(target);
        try {
            if (context.damageProfile() != null) {
                return context.damageProfile().hurt(context, target, damage);
            }
            DamageSource source = new DamageSource(
                    context.level().m_9598_().m_175515_(Registries.f_268580_)
                            .m_246971_(SPELL_DAMAGE),
                    context.caster());
            return target.m_6469_(source, damage);
        } finally {
            if (previousTarget == null) {
                HURT_TARGET.remove();
            } else {
                HURT_TARGET.set(previousTarget);
            }
        }
    }

    /** Cancels server-side knockback on an entity while it is being hurt by spell damage. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        // Acts only on the server side. Lowest priority with receiveCanceled lets it run after
        // other handlers and cancel regardless of their outcome.
        if (!event.getEntity().m_9236_().f_46443_ && HURT_TARGET.get() == event.getEntity()) {
            event.setCanceled(true);
        }
    }

    /**
     * Custom damage path; its boolean is returned unchanged by hurt.
     */
    @FunctionalInterface
    public interface Profile {
        boolean hurt(SpellContext context, LivingEntity target, float amount);
    }
}
