// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;


public class WrappedGoal extends Goal {
    protected WrappedGoal() {
    }

    public int m_26012_() {
        return 0;
    }

    public Goal m_26015_() {
        return null;
    }
}
