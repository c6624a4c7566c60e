// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    protected ParticleEngine() {
    }

    public Particle m_107370_(ParticleOptions p0, double p1, double p2, double p3, double p4, double p5, double p6) {
        return null;
    }

    public <T extends ParticleOptions> void m_107378_(ParticleType<T> p0, ParticleEngine.SpriteParticleRegistration<T> p1) {
    }

    public interface SpriteParticleRegistration<T extends ParticleOptions> {

        ParticleProvider<T> create(SpriteSet p0);
    }
}
