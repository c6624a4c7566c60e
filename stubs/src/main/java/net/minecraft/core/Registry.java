// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.core;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.Block;
import java.util.stream.Stream;

public abstract class Registry<T> {
    protected Registry() {
    }

    public static Registry<MobEffect> f_122823_;

    public static Registry<Block> f_122824_;

    public static Registry<ParticleType<?>> f_122829_;

    public Stream<T> m_123024_() {
        return null;
    }

    public int m_7447_(T p0) {
        return 0;
    }

    public T m_7745_(ResourceLocation p0) {
        return null;
    }

    public T m_7942_(int p0) {
        return null;
    }
}
