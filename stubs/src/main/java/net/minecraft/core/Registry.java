// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.core;

import standin.HostRegistry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.Block;
import java.util.stream.Stream;

public abstract class Registry<T> {
    protected Registry() {
    }

    public static final Registry<MobEffect> f_122823_ = new HostRegistry<>();

    public static final Registry<Block> f_122824_ = new HostRegistry<>();

    public static final Registry<ParticleType<?>> f_122829_ = new HostRegistry<>();

    public abstract Stream<T> m_123024_();

    public abstract int m_7447_(T p0);

    public abstract T m_7745_(ResourceLocation p0);

    public abstract T m_7942_(int p0);
}
