// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.util;


public class Mth {
    protected Mth() {
    }

    /** Sine of an angle in radians. */
    public static float m_14031_(float p0) {
        // Exact here, while Minecraft reads sine and cosine from a lookup table.
        return (float) Math.sin(p0);
    }

    /** The value clamped to [min, max]. */
    public static int m_14045_(int p0, int p1, int p2) {
        return p0 < p1 ? p1 : Math.min(p0, p2);
    }

    /** Cosine of an angle in radians. */
    public static float m_14089_(float p0) {
        return (float) Math.cos(p0);
    }

    /** The angle of (x, y), given as (y, x), in radians. */
    public static double m_14136_(double p0, double p1) {
        return Math.atan2(p0, p1);
    }

    /** The angle in degrees wrapped to [-180, 180). */
    public static float m_14177_(float p0) {
        float wrapped = p0 % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
