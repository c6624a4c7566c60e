// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    protected BlockParticleOption() {
    }

    public BlockParticleOption(SimpleParticleType p0, BlockState p1) {
    }
}
