package com.jalletix.spell;

/** Pure value conversions used by generated spell handlers. */
public final class SpellMath {
    public static final int TICKS_PER_SECOND = 20;

    private SpellMath() {
    }

    /**
     * Converts seconds to ticks, rounding up, while exact multiples are not rounded upward by binary
     * floating-point error.
     */
    public static int ticks(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0
                || seconds > Integer.MAX_VALUE / (double) TICKS_PER_SECOND) {
            throw new IllegalArgumentException("seconds must be finite, nonnegative and fit in ticks");
        }
        // Results within 1e-9 above a whole tick round down to it, so 2.5 s gives exactly 50
        // ticks, while 0.01 s still rounds up to 1.
        return (int) Math.ceil(seconds * TICKS_PER_SECOND - 1.0e-9);
    }
}
