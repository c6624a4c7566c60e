// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    protected BlockHitResult() {
    }

    public BlockPos m_82425_() {
        return null;
    }

    public Direction m_82434_() {
        return null;
    }
}
