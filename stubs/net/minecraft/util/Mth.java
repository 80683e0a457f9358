// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    private Mth() {
    }

    /** floor(double) */
    public static int m_14107_(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** floor(float) */
    public static int m_14143_(float v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** ceil(double) */
    public static int m_14165_(double v) {
        int i = (int) v;
        return v > i ? i + 1 : i;
    }

    /** sin (radians) */
    public static float m_14031_(float v) {
        return (float) Math.sin(v);
    }

    /** cos (radians) */
    public static float m_14089_(float v) {
        return (float) Math.cos(v);
    }

    /** sqrt(float) */
    public static float m_14116_(float v) {
        return (float) Math.sqrt(v);
    }

    /** abs(float) */
    public static float m_14154_(float v) {
        return Math.abs(v);
    }

    /** atan2 */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** wrapDegrees(float): into [-180, 180) */
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** wrapDegrees(double) */
    public static double m_14175_(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    /** lerp(double) */
    public static double m_14139_(double delta, double a, double b) {
        return a + delta * (b - a);
    }

    /** lerp(float) */
    public static float m_14179_(float delta, float a, float b) {
        return a + delta * (b - a);
    }

    /** square(double) */
    public static double m_144952_(double v) {
        return v * v;
    }
}
