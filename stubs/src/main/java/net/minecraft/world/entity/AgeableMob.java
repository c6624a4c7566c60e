// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;


public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob() {
    }

    public void m_146762_(int p0) {
    }

    public int m_146764_() {
        return 0;
    }
}
