// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.core.particles;

import net.minecraftforge.registries.ForgeRegistryEntry;

public class ParticleType<T extends ParticleOptions> extends ForgeRegistryEntry<ParticleType<?>> {
    private final boolean overrideLimiter;
    private final ParticleOptions.Deserializer<T> deserializer;

    /** Host-side: a particle type whose options are read back from the network by the deserializer. */
    public ParticleType(boolean overrideLimiter, ParticleOptions.Deserializer<T> deserializer) {
        this.overrideLimiter = overrideLimiter;
        this.deserializer = deserializer;
    }

    public ParticleOptions.Deserializer<T> m_123743_() {
        return deserializer;
    }

    @Override
    public String toString() {
        return "ParticleType[" + getRegistryName() + (overrideLimiter ? ", always shown" : "") + "]";
    }
}
