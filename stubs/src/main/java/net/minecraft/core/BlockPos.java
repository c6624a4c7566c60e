// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.core;

import java.util.List;

public class BlockPos {
    protected BlockPos() {
    }

    public BlockPos(int p0, int p1, int p2) {
    }

    public static List<BlockPos> m_121940_(BlockPos p0, BlockPos p1) {
        return null;
    }

    public int m_123341_() {
        return 0;
    }

    public int m_123342_() {
        return 0;
    }

    public int m_123343_() {
        return 0;
    }

    public BlockPos m_142082_(int p0, int p1, int p2) {
        return null;
    }

    public BlockPos m_142300_(Direction p0) {
        return null;
    }

    public BlockPos m_7494_() {
        return null;
    }

    public BlockPos m_7949_() {
        return null;
    }
}
