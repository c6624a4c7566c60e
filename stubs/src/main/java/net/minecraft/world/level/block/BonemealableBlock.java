// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block;

import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface BonemealableBlock {

    /**
     * Minecraft leaves this abstract; here it defaults to false.
     */
    default boolean m_7370_(Level p0, BlockPos p1, BlockState p2, boolean p3) {
        return false;
    }

    default void m_7719_(ServerLevel p0, Random p1, BlockPos p2, BlockState p3) {
    }
}
