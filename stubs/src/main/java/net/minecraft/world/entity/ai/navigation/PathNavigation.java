// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.LivingEntity;

public abstract class PathNavigation {
    protected PathNavigation() {
    }

    public boolean m_26571_() {
        return false;
    }

    public boolean m_26572_() {
        return false;
    }

    public void m_26573_() {
    }

    public boolean m_26577_() {
        return false;
    }

    public boolean m_5624_(LivingEntity p0, double p1) {
        return false;
    }
}
