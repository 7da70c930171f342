// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.util;

public class Mth {
    private Mth() {
    }

    public static float m_14031_(float radians) {
        // Exact here; Minecraft reads sine and cosine from a lookup table.
        return (float) Math.sin(radians);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    // Brings an angle in degrees into [-180, 180).
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    // Interpolates angles along the shorter way round.
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }
}
