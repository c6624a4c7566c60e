// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.LivingEntity;

public class LookControl {
    protected LookControl() {
    }

    public void m_24946_(double p0, double p1, double p2) {
    }

    public void m_24950_(double p0, double p1, double p2, float p3, int p4) {
    }

    public void m_24960_(LivingEntity p0, float p1, int p2) {
    }
}
