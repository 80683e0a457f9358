// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.spells.MagicMissileSpell;
import io.redspace.ironsspellbooks.spells.NoneSpell;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryObject;

/** The spell registry (irons_spellbooks:spells), a ForgeRegistry created right after the school registry. */
public final class SpellRegistry {
    static {
        // The school registry must exist first: RegisterEvent fires in registry creation order.
        SchoolRegistry.init();
    }

    public static final ResourceKey<Registry<AbstractSpell>> SPELL_REGISTRY_KEY =
            ResourceKey.m_135788_(new ResourceLocation("irons_spellbooks", "spells"));
    private static final ForgeRegistry<AbstractSpell> SPELLS = new ForgeRegistry<>(SPELL_REGISTRY_KEY);
    public static final Supplier<IForgeRegistry<AbstractSpell>> REGISTRY = () -> SPELLS;
    private static final DeferredRegister<AbstractSpell> SPELL_REGISTER = DeferredRegister.create(SPELL_REGISTRY_KEY, "irons_spellbooks");

    public static final RegistryObject<AbstractSpell> MAGIC_MISSILE_SPELL = SPELL_REGISTER.register("magic_missile", MagicMissileSpell::new);

    public static AbstractSpell none() { return NoneSpell.INSTANCE; }

    /** The registered spell, or none() when unknown. */
    public static AbstractSpell getSpell(ResourceLocation id) {
        AbstractSpell spell = id == null ? null : SPELLS.getValue(id);
        return spell == null ? none() : spell;
    }

    public static AbstractSpell getSpell(String id) {
        return getSpell(id == null ? null : ResourceLocation.m_135820_(id));
    }

    public static void register(IEventBus modBus) { SPELL_REGISTER.register(modBus); }
}
