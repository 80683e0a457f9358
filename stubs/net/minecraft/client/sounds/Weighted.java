// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.sounds;

import net.minecraft.util.RandomSource;

/** Something picked by weight: a sound, or a group of them. */
public interface Weighted<T> {
    /** getWeight */
    int m_7789_();

    /** getSound(random) */
    T m_6776_(RandomSource random);
}
