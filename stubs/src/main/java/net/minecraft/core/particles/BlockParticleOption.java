// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    /** Reads the block written by m_7711_ (its id in Registry.f_122824_) and takes its default state; -1 is no state. */
    public static final ParticleOptions.Deserializer<BlockParticleOption> DESERIALIZER = (type, buf) -> {
        Block block = Registry.f_122824_.m_7942_(buf.readInt());
        // Only the block comes back: state properties return as defaults, unlike Minecraft, which
        // keeps the whole state.
        return new BlockParticleOption(type, block != null ? block.m_49966_() : null);
    };

    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public ParticleType<BlockParticleOption> m_6012_() {
        return type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        Block block = state != null ? state.m_60734_() : null;
        buf.writeInt(block != null ? Registry.f_122824_.m_7447_(block) : -1);
    }
}
