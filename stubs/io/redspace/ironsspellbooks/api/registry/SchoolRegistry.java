// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryObject;

/**
 * The school registry (irons_spellbooks:schools), a ForgeRegistry created before the spell registry so it is
 * filled first; other mods add schools through RegisterEvent / DeferredRegister on this key.
 */
public final class SchoolRegistry {
    public static final ResourceKey<Registry<SchoolType>> SCHOOL_REGISTRY_KEY =
            ResourceKey.m_135788_(new ResourceLocation("irons_spellbooks", "schools"));
    private static final ForgeRegistry<SchoolType> SCHOOLS = new ForgeRegistry<>(SCHOOL_REGISTRY_KEY);
    public static final Supplier<IForgeRegistry<SchoolType>> REGISTRY = () -> SCHOOLS;
    private static final DeferredRegister<SchoolType> SCHOOL_REGISTER = DeferredRegister.create(SCHOOL_REGISTRY_KEY, "irons_spellbooks");

    public static final RegistryObject<SchoolType> FIRE = school("fire", "Fire", ChatFormatting.GOLD, AttributeRegistry.FIRE_SPELL_POWER, AttributeRegistry.FIRE_MAGIC_RESIST);
    public static final RegistryObject<SchoolType> ICE = school("ice", "Ice", ChatFormatting.AQUA, AttributeRegistry.ICE_SPELL_POWER, AttributeRegistry.ICE_MAGIC_RESIST);
    public static final RegistryObject<SchoolType> ELDRITCH = school("eldritch", "Eldritch", ChatFormatting.DARK_AQUA, AttributeRegistry.ELDRITCH_SPELL_POWER, AttributeRegistry.ELDRITCH_MAGIC_RESIST);

    static {
        // Iron's other schools: the mod lists every registered school and makes carrier spells for each.
        school("lightning", "Lightning", ChatFormatting.BLUE, AttributeRegistry.LIGHTNING_SPELL_POWER, AttributeRegistry.LIGHTNING_MAGIC_RESIST);
        school("holy", "Holy", ChatFormatting.YELLOW, AttributeRegistry.HOLY_SPELL_POWER, AttributeRegistry.HOLY_MAGIC_RESIST);
        school("ender", "Ender", ChatFormatting.LIGHT_PURPLE, AttributeRegistry.ENDER_SPELL_POWER, AttributeRegistry.ENDER_MAGIC_RESIST);
        school("blood", "Blood", ChatFormatting.DARK_RED, AttributeRegistry.BLOOD_SPELL_POWER, AttributeRegistry.BLOOD_MAGIC_RESIST);
        school("evocation", "Evocation", ChatFormatting.WHITE, AttributeRegistry.EVOCATION_SPELL_POWER, AttributeRegistry.EVOCATION_MAGIC_RESIST);
        school("nature", "Nature", ChatFormatting.GREEN, AttributeRegistry.NATURE_SPELL_POWER, AttributeRegistry.NATURE_MAGIC_RESIST);
    }

    private static RegistryObject<SchoolType> school(String name, String english, ChatFormatting color,
                                                     Supplier<Attribute> power, Supplier<Attribute> resist) {
        ResourceLocation id = new ResourceLocation("irons_spellbooks", name);
        return SCHOOL_REGISTER.register(name, () -> new SchoolType(id,
                TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("irons_spellbooks", name + "_focus")),
                // Iron's uses the translation school.irons_spellbooks.<name>; the stand-in ships no language file.
                Component.m_237113_(english).m_130940_(color),
                power, resist, () -> SoundEvents.f_271165_,
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("irons_spellbooks", name + "_magic")),
                true, true));
    }

    /** The registered school with that id, or null. */
    public static SchoolType getSchool(ResourceLocation id) { return id == null ? null : SCHOOLS.getValue(id); }

    /** Loads this class, so its registry is created (before the spell registry). */
    static void init() {}

    public static void register(IEventBus modBus) { SCHOOL_REGISTER.register(modBus); }
}
