// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.particle;


public abstract class Particle {
    protected Particle() {
    }

    public void m_107274_() {
    }
}
