// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.effect;


public class MobEffectInstance {
    protected MobEffectInstance() {
    }

    public MobEffectInstance(MobEffect p0, int p1, int p2) {
    }

    public MobEffectInstance(MobEffect p0, int p1, int p2, boolean p3, boolean p4) {
    }

    public MobEffect m_19544_() {
        return null;
    }

    public int m_19557_() {
        return 0;
    }

    public int m_19564_() {
        return 0;
    }

    public boolean m_19571_() {
        return false;
    }

    public boolean m_19572_() {
        return false;
    }
}
