// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.SampledFloat;

/** One entry of a sound event: an OGG file (or another event) with volume, pitch and weight. */
public class Sound implements Weighted<Sound> {
    private final ResourceLocation location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream,
            boolean preload, int attenuationDistance) {
        this.location = new ResourceLocation(location);
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() { return location; }

    /** The OGG file: ns:sounds/path.ogg (assets/ns/sounds/path.ogg). */
    public ResourceLocation getPath() {
        return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg");
    }

    public SampledFloat getVolume() { return volume; }
    public SampledFloat getPitch() { return pitch; }
    public Type getType() { return type; }
    public boolean shouldStream() { return stream; }
    public boolean shouldPreload() { return preload; }
    public int getAttenuationDistance() { return attenuationDistance; }

    @Override public int m_7789_() { return weight; }
    @Override public Sound m_6776_(RandomSource random) { return this; }

    @Override public String toString() { return "Sound[" + location + "]"; }

    public enum Type { FILE, SOUND_EVENT }
}
