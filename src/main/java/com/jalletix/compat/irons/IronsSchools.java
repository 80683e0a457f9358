/*
 * Registers a single JalleTix school, general, in Iron's school registry and turns the school
 * names written in spell definitions into SchoolType instances. install must give SCHOOLS to the
 * mod event bus before general() is called, because the RegistryObject holds a value only after
 * registration has run. resolve falls back to general for blank, none, general, unparsable or
 * unknown names, so callers always get a usable school back.
 */
package com.jalletix.compat.irons;

import com.jalletix.util.GeneralMethods;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** JalleTix-owned schools, plus lookup of authored school names. */
public final class IronsSchools {
	public static final ResourceLocation GENERAL_ID = GeneralMethods.fromNamespaceAndPath("jalletix", "general");
	private static final DeferredRegister<SchoolType> SCHOOLS = DeferredRegister.create(SchoolRegistry.SCHOOL_REGISTRY_KEY, "jalletix");
	/**
	 * The supplier runs only when the registry fires. The anonymous subclass keeps the focus tag,
	 * gray display name, attributes and sound given here, but replaces the power and resistance
	 * lookups.
	 */
	private static final RegistryObject<SchoolType> GENERAL = SCHOOLS.register("general", () -> new SchoolType(GENERAL_ID,
			TagKey.m_203882_(Registries.f_256913_, GeneralMethods.fromNamespaceAndPath("jalletix", "general_focus")),
			Component.m_237115_("school.jalletix.general").m_130940_(ChatFormatting.GRAY),
			AttributeRegistry.SPELL_POWER, AttributeRegistry.SPELL_RESIST, () -> SoundEvents.f_271165_,
			ResourceKey.m_135785_(Registries.f_268580_, GeneralMethods.fromNamespaceAndPath("jalletix", "spell")),
			false, false) {
		// Returns a constant 1 for every entity instead of the base SchoolType calculation, so
		// general spells get the same power and resistance multiplier for everyone.
		@Override public double getPowerFor(LivingEntity entity) { return 1; }
		@Override public double getResistanceFor(LivingEntity entity) { return 1; }
	});
	private IronsSchools() {}
	static void install(IEventBus bus) { SCHOOLS.register(bus); }
	public static SchoolType general() { return GENERAL.get(); }
	public static SchoolType resolve(String authored) {
		// Trimming and lower-casing with Locale.ROOT turn " Fire " and "FIRE" into "fire"; null is
		// treated as blank.
		String name = authored == null ? "" : authored.trim().toLowerCase(Locale.ROOT);
		// Blank, "none" and "general" all map to the JalleTix general school.
		if (name.isEmpty() || name.equals("none") || name.equals("general")) return general();
		// Names without a colon get the irons_spellbooks namespace, so "fire" becomes
		// irons_spellbooks:fire, while "mymod:arcane" is used unchanged.
		ResourceLocation id = ResourceLocation.m_135820_(name.indexOf(':') < 0 ? "irons_spellbooks:" + name : name);
		// A null id and an id that the school registry does not know both end in the general
		// fallback on the next line.
		SchoolType school = id == null ? null : SchoolRegistry.getSchool(id);
		return school == null ? general() : school;
	}
}
