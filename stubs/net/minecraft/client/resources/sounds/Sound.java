// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.SampledFloat;

/** One entry of a sound event: an OGG file with its weight (nothing is heard, so volume and pitch are not kept). */
public class Sound implements Weighted<Sound> {
    private final ResourceLocation location;
    private final int weight;

    public Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream,
            boolean preload, int attenuationDistance) {
        this.location = new ResourceLocation(location);
        this.weight = weight;
    }

    /** The OGG file: ns:sounds/path.ogg (assets/ns/sounds/path.ogg). */
    public ResourceLocation getPath() {
        return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg");
    }

    @Override public int m_7789_() { return weight; }
    @Override public Sound m_6776_(RandomSource random) { return this; }

    public enum Type { FILE }
}
