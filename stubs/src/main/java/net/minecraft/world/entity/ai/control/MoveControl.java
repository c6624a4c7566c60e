// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.control;


public class MoveControl {
    protected MoveControl() {
    }

    public void m_6849_(double p0, double p1, double p2, double p3) {
    }
}
