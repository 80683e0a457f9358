// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** A float drawn from some distribution. */
public interface SampledFloat {
    /** sample */
    float sample(RandomSource random);
}
