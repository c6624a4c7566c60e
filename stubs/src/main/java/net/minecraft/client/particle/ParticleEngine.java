// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    /** Host-side: the client's particle engine (Minecraft.f_91061_). */
    public ParticleEngine() {
    }

    /** Creates the particle through the provider registered for the options' type and keeps it; null without a provider (but for the game's own types). */
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = makeParticle(options, x, y, z, xd, yd, zd);
        if (particle != null) {
            // This stub keeps particles without limit, while the game caps how many it holds.
            particles.add(particle);
        }
        return particle;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft != null ? minecraft.f_91073_ : null;
        if (provider == null) {
            // The game's own particle types have their providers in the game: here a plain particle that lives out its time.
            ResourceLocation id = options.m_6012_().getRegistryName();
            return id == null || !id.m_135827_().equals("minecraft") ? null : new Particle(level, x, y, z, xd, yd, zd) {
                @Override
                public ParticleRenderType m_7556_() {
                    return ParticleRenderType.f_107430_;
                }
            };
        }
        return provider.m_6966_(options, level, x, y, z, xd, yd, zd);
    }

    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> registration) {
        // This stub passes an empty sprite set, while the game's holds the textures loaded for the
        // type.
        providers.put(type, registration.create(new SpriteSet() {
        }));
    }

    /** Host-side: ticks every particle once and drops the ones that were removed. */
    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) {
            if (particle.isAlive()) {
                particle.m_5989_();
            }
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** Host-side: the number of live particles. */
    public int count() {
        return particles.size();
    }

    public interface SpriteParticleRegistration<T extends ParticleOptions> {

        ParticleProvider<T> create(SpriteSet sprites);
    }
}
