// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public interface ParticleProvider<T extends ParticleOptions> {

    default Particle m_6966_(T p0, ClientLevel p1, double p2, double p3, double p4, double p5, double p6, double p7) {
        return null;
    }
}
