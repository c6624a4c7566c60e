// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.phys;


public class AABB {
    protected AABB() {
    }

    public AABB(int p0, int p1, int p2, float p3, float p4, float p5) {
    }

    public AABB m_82400_(double p0) {
        return null;
    }
}
