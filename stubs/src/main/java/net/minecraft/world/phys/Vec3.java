// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class Vec3 {
    protected Vec3() {
    }

    public Vec3(double p0, double p1, double p2) {
    }

    public static Vec3 f_82478_;

    public double f_82479_;

    public double f_82480_;

    public double f_82481_;

    public Vec3 m_82490_(double p0) {
        return null;
    }

    public Vec3 m_82520_(double p0, double p1, double p2) {
        return null;
    }

    public static Vec3 m_82528_(BlockPos p0) {
        return null;
    }

    public Vec3 m_82537_(Vec3 p0) {
        return null;
    }

    public Vec3 m_82541_() {
        return null;
    }

    public Vec3 m_82546_(Vec3 p0) {
        return null;
    }

    public Vec3 m_82549_(Vec3 p0) {
        return null;
    }

    public double m_82553_() {
        return 0.0D;
    }

    public double m_82556_() {
        return 0.0D;
    }
}
