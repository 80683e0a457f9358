/*
 * Plays spell sounds on the client, either at a world position or as a single preview, from a
 * source/name pair parsed by SoundReference. A reference to a raw OGG file is wrapped in
 * CustomOggSound, which supplies its own one-entry sound list. Any other reference must resolve to
 * a registered sound event with a nonzero m_7789_. Missing sounds are logged once per key, up to
 * MAX_WARNINGS. Each resource reload clears those keys and stops the preview, which is held in one
 * static field.
 */
package com.jalletix.client;

import com.jalletix.JalleTix;
import com.jalletix.sound.SoundReference;
import com.jalletix.sound.SpellSounds;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jalletix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpellSoundPlayer {
    /**
     * Keys are source + ":" + resource, shared by all calls until the next reload.
     */
    private static final Set<String> WARNED_MISSING = new HashSet<>();
    private static final int MAX_WARNINGS = 256;

    /**
     * Holds the preview instance that is playing, or null; preview() replaces it and stopPreview()
     * ends it.
     */
    @Nullable private static SoundInstance preview;

    private SpellSoundPlayer() {}

    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // On each reload, forgetting past warnings lets sounds that are still missing be reported
        // again after a pack change.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            WARNED_MISSING.clear();
            stopPreview();
        });
    }

    public static void play(String source, String sound, double x, double y, double z,
            float volume, float pitch) {
        // Bad input is dropped silently before any parsing: non-finite coordinates, volume outside
        // (0, 4], or pitch outside [0.5, 2].
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(volume) || volume <= 0F || volume > 4F
                || !Float.isFinite(pitch) || pitch < 0.5F || pitch > 2F) return;
        SoundInstance instance = create(source, sound, x, y, z, volume, pitch, false);
        if (instance != null) Minecraft.m_91087_().m_91106_().m_120367_(instance);
    }

    public static boolean preview(String source, String sound) {
        stopPreview();
        // Relative with zero coordinates and no attenuation, so the preview has no distance
        // falloff; create returns null if the sound is unavailable.
        preview = create(source, sound, 0, 0, 0, 1F, 1F, true);
        if (preview == null) return false;
        Minecraft.m_91087_().m_91106_().m_120367_(preview);
        return true;
    }

    public static void stopPreview() {
        if (preview != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(preview);
            preview = null;
        }
    }

    @Nullable
    private static SoundInstance create(String source, String name, double x, double y,
            double z, float volume, float pitch, boolean relative) {
        SoundReference reference;
        try {
            // An unparseable reference yields null, and nothing is logged for it.
            reference = SoundReference.parse(source, name);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (reference.isOgg()) {
            // An empty lookup result for the OGG resource counts as missing.
            if (minecraft.m_91098_().m_213713_(reference.resource()).isEmpty()) {
                warnMissing(reference);
                return null;
            }
            return new CustomOggSound(reference, x, y, z, volume, pitch, relative);
        }
        WeighedSoundEvents event = minecraft.m_91106_().m_120384_(reference.resource());
        // A null event or one whose m_7789_ is 0 counts as unavailable.
        if (event == null || event.m_7789_() == 0) {
            warnMissing(reference);
            return null;
        }
        return new SimpleSoundInstance(reference.resource(), SoundSource.PLAYERS, volume,
                pitch, SoundInstance.m_235150_(), false, 0,
                relative ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR,
                x, y, z, relative);
    }

    private static void warnMissing(SoundReference reference) {
        String key = reference.source() + ":" + reference.resource();
        // Once 256 keys are stored, nothing more is logged until the next reload; a repeated key
        // is skipped because add returns false.
        if (WARNED_MISSING.size() >= MAX_WARNINGS || !WARNED_MISSING.add(key)) {
            return;
        }
        JalleTix.LOGGER.warn(
                "Skipping unavailable spell sound {} ({}); check enabled resource packs.",
                reference.resource(), reference.source());
    }

    /**
     * Sound instance for a raw OGG file, filed under the shared CUSTOM_SPELL_SOUND_ID but carrying
     * its own Sound entry that points at the reference's soundId.
     */
    private static final class CustomOggSound extends AbstractSoundInstance {
        private final Sound file;
        private final WeighedSoundEvents resolved;

        private CustomOggSound(SoundReference reference, double x, double y, double z,
                float volume, float pitch, boolean relative) {
            super(SpellSounds.CUSTOM_SPELL_SOUND_ID, SoundSource.PLAYERS,
                    SoundInstance.m_235150_());
            // These fields mirror the SimpleSoundInstance branch in create: same position, volume,
            // pitch, relative flag and attenuation choice.
            this.f_119575_ = x;
            this.f_119576_ = y;
            this.f_119577_ = z;
            this.f_119573_ = volume;
            this.f_119574_ = pitch;
            this.f_119582_ = relative;
            this.f_119580_ = relative ? SoundInstance.Attenuation.NONE
                    : SoundInstance.Attenuation.LINEAR;
            // Builds a single file entry of weight 1 with constant factors of 1, so loudness and
            // pitch come from the instance fields set above.
            this.file = new Sound(reference.soundId().toString(), ConstantFloat.m_146458_(1),
                    ConstantFloat.m_146458_(1), 1, Sound.Type.FILE, false, false, 16);
            // The one-entry list is built once per instance and returned unchanged by m_6775_.
            this.resolved = new WeighedSoundEvents(SpellSounds.CUSTOM_SPELL_SOUND_ID, null);
            this.resolved.m_120451_(file);
        }

        /**
         * Supplies the custom OGG file directly instead of looking it up
         * in the registered sound events.
         */
        @Override
        public WeighedSoundEvents m_6775_(SoundManager manager) {
            this.f_119570_ = file;
            return resolved;
        }
    }
}
