// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Iron's attributes. Mana: MAX_MANA (100), MANA_REGEN (1). Multipliers with base 1: COOLDOWN_REDUCTION,
 * SPELL_POWER, SPELL_RESIST and per school &lt;school&gt;_SPELL_POWER / &lt;school&gt;_MAGIC_RESIST.
 */
public final class AttributeRegistry {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "irons_spellbooks");
    private static final List<RegistryObject<Attribute>> ALL = new ArrayList<>();

    public static final RegistryObject<Attribute> MAX_MANA = attribute("max_mana", 100.0, 0.0, 1000000.0);
    public static final RegistryObject<Attribute> MANA_REGEN = attribute("mana_regen", 1.0, 0.0, 100.0);
    public static final RegistryObject<Attribute> COOLDOWN_REDUCTION = multiplier("cooldown_reduction");
    public static final RegistryObject<Attribute> SPELL_POWER = multiplier("spell_power");
    public static final RegistryObject<Attribute> SPELL_RESIST = multiplier("spell_resist");

    public static final RegistryObject<Attribute> FIRE_SPELL_POWER = multiplier("fire_spell_power");
    public static final RegistryObject<Attribute> ICE_SPELL_POWER = multiplier("ice_spell_power");
    public static final RegistryObject<Attribute> LIGHTNING_SPELL_POWER = multiplier("lightning_spell_power");
    public static final RegistryObject<Attribute> HOLY_SPELL_POWER = multiplier("holy_spell_power");
    public static final RegistryObject<Attribute> ENDER_SPELL_POWER = multiplier("ender_spell_power");
    public static final RegistryObject<Attribute> BLOOD_SPELL_POWER = multiplier("blood_spell_power");
    public static final RegistryObject<Attribute> EVOCATION_SPELL_POWER = multiplier("evocation_spell_power");
    public static final RegistryObject<Attribute> NATURE_SPELL_POWER = multiplier("nature_spell_power");
    public static final RegistryObject<Attribute> ELDRITCH_SPELL_POWER = multiplier("eldritch_spell_power");

    public static final RegistryObject<Attribute> FIRE_MAGIC_RESIST = multiplier("fire_magic_resist");
    public static final RegistryObject<Attribute> ICE_MAGIC_RESIST = multiplier("ice_magic_resist");
    public static final RegistryObject<Attribute> LIGHTNING_MAGIC_RESIST = multiplier("lightning_magic_resist");
    public static final RegistryObject<Attribute> HOLY_MAGIC_RESIST = multiplier("holy_magic_resist");
    public static final RegistryObject<Attribute> ENDER_MAGIC_RESIST = multiplier("ender_magic_resist");
    public static final RegistryObject<Attribute> BLOOD_MAGIC_RESIST = multiplier("blood_magic_resist");
    public static final RegistryObject<Attribute> EVOCATION_MAGIC_RESIST = multiplier("evocation_magic_resist");
    public static final RegistryObject<Attribute> NATURE_MAGIC_RESIST = multiplier("nature_magic_resist");
    public static final RegistryObject<Attribute> ELDRITCH_MAGIC_RESIST = multiplier("eldritch_magic_resist");

    private static RegistryObject<Attribute> multiplier(String name) { return attribute(name, 1.0, 0.0, 10.0); }

    private static RegistryObject<Attribute> attribute(String name, double base, double min, double max) {
        RegistryObject<Attribute> attribute = ATTRIBUTES.register(name,
                () -> new RangedAttribute("attribute.irons_spellbooks." + name, base, min, max).m_22084_(true));
        ALL.add(attribute);
        return attribute;
    }

    /** Registers the attributes and gives all of them to every living entity (players and mobs alike). */
    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        for (RegistryObject<Attribute> attribute : ALL) {
            LivingEntity.addAttributeToAll(() -> attribute.isPresent() ? attribute.get() : null);
        }
    }
}
