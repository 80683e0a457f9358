/*
 * Declares one sound event, jalletix:custom_spell_sound, in a deferred sound-event register.
 * register must hand that register to an event bus before registration happens, or the entry is
 * never created.
 */
package com.jalletix.sound;

import com.jalletix.util.GeneralMethods;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the mod's sound events. */
public final class SpellSounds {
    public static final ResourceLocation CUSTOM_SPELL_SOUND_ID =
            GeneralMethods.fromNamespaceAndPath("jalletix", "custom_spell_sound");
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "jalletix");
    /**
     * The entry name reuses the ID's path, so the registered name and the event's own ID are the
     * same.
     */
    public static final RegistryObject<SoundEvent> CUSTOM_SPELL_SOUND =
            SOUNDS.register(CUSTOM_SPELL_SOUND_ID.m_135815_(),
                    () -> SoundEvent.m_262824_(CUSTOM_SPELL_SOUND_ID));

    private SpellSounds() {
    }

    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }
}
