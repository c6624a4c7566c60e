// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistryEntry;
import java.util.List;

public class Block extends ForgeRegistryEntry<Block> {
    protected Block() {
    }

    public static List<ItemStack> m_49869_(BlockState p0, ServerLevel p1, BlockPos p2, BlockEntity p3) {
        return null;
    }

    public static int m_49956_(BlockState p0) {
        return 0;
    }

    public BlockState m_49966_() {
        return null;
    }

    public Item m_5456_() {
        return null;
    }
}
