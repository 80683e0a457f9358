// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** A sound to play: which event, where, how loud. */
public interface SoundInstance {
    /** createUnseededRandom */
    static RandomSource m_235150_() { return RandomSource.m_216327_(); }

    /** resolve: looks the event up and picks the sound file; null when the event is unknown. */
    WeighedSoundEvents m_6775_(SoundManager manager);

    ResourceLocation getLocation();
    /** The picked sound file (after resolve). */
    Sound getSound();
    double getX();
    double getY();
    double getZ();
    /** getVolume */
    float m_7769_();
    /** getPitch */
    float m_7783_();

    enum Attenuation { NONE, LINEAR }
}
