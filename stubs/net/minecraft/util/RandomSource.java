// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    /** create */
    static RandomSource m_216327_() {
        return m_216335_(System.nanoTime());
    }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public float m_188501_() { return random.nextFloat(); }
            @Override public double m_188500_() { return random.nextDouble(); }
            @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        };
    }

    /** nextFloat */
    float m_188501_();
    /** nextDouble */
    double m_188500_();
    /** nextInt(bound) */
    int m_188503_(int bound);
}
