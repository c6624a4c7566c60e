// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    /** Host-side: the item form of a block, registered under the block's id. */
    public BlockItem(Block block) {
        this.block = block;
    }

    public Block m_40614_() {
        return block;
    }
}
