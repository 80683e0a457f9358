// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.util.valueproviders;

/** A float drawn from some distribution. */
public interface SampledFloat {
}
