// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.util;


public class Mth {
    protected Mth() {
    }

    public static float m_14031_(float p0) {
        return 0.0F;
    }

    public static int m_14045_(int p0, int p1, int p2) {
        return 0;
    }

    public static float m_14089_(float p0) {
        return 0.0F;
    }

    public static float m_14136_(double p0, double p1) {
        return 0.0F;
    }

    public static float m_14177_(float p0) {
        return 0.0F;
    }
}
