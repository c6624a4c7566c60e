// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;

public interface ParticleOptions {

    default ParticleType<?> m_6012_() {
        return null;
    }

    default void m_7711_(FriendlyByteBuf p0) {
    }

    public interface Deserializer<T extends ParticleOptions> {

        default T m_6507_(ParticleType<T> p0, FriendlyByteBuf p1) {
            return null;
        }
    }
}
