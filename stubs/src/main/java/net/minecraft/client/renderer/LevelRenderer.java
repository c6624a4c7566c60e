// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;

public class LevelRenderer {
    protected LevelRenderer() {
    }

    public void m_109774_(int p0, BlockPos p1, int p2) {
    }
}
