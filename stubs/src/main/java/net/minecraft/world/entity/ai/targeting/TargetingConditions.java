// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.targeting;


public class TargetingConditions {
    protected TargetingConditions() {
    }

    public static TargetingConditions f_26872_;

    public static TargetingConditions m_148353_() {
        return null;
    }
}
