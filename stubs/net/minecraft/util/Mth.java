// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    /** floor(double) */
    public static int m_14107_(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** sin (radians) */
    public static float m_14031_(float v) {
        return (float) Math.sin(v);
    }

    /** cos (radians) */
    public static float m_14089_(float v) {
        return (float) Math.cos(v);
    }

    /** wrapDegrees(float): into [-180, 180) */
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** lerp(double) */
    public static double m_14139_(double delta, double a, double b) {
        return a + delta * (b - a);
    }
}
