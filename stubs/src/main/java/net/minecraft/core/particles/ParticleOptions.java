// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;

public interface ParticleOptions {

    ParticleType<?> m_6012_();

    /** Writes what the type's deserializer reads back (nothing for a simple type). */
    void m_7711_(FriendlyByteBuf buf);

    public interface Deserializer<T extends ParticleOptions> {

        T m_6507_(ParticleType<T> type, FriendlyByteBuf buf);
    }
}
