/*
 * Converts a percentage-style multiplier into the float scale returned by toMdx, where 1 maps to
 * BASE_SCALE 0.0078125 (1/128); 2.0 gives 0.015625. NaN, infinity and values outside 0.001 to 2048
 * are rejected.
 */
package com.jalletix.spell;

/** Public percentage-based model scaling. 1 means 100% scale. */
public final class ModelScale {
    public static final float BASE_SCALE = 0.0078125f;
    public static final double DEFAULT_MULTIPLIER = 1.0;
    public static final double MIN_MULTIPLIER = 0.001;
    public static final double MAX_MULTIPLIER = 2048.0;

    private ModelScale() {
    }

    public static float toMdx(double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier < MIN_MULTIPLIER || multiplier > MAX_MULTIPLIER) {
            throw new IllegalArgumentException(
                    "Model scale must be between 0.001 and 2048.0 (1 = 100%).");
        }
        return (float) (BASE_SCALE * multiplier);
    }
}
