// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    private final int x;
    private final int z;

    public ChunkPos(BlockPos pos) {
        this.x = pos.m_123341_() >> 4;
        this.z = pos.m_123343_() >> 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos other && other.x == x && other.z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
