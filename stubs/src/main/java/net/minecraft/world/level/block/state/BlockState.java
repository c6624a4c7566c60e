// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Material;

public class BlockState {
    private final Block block;
    private final boolean air;

    /** Host-side: the (only) state of a block; air marks the empty space of the world. */
    public BlockState(Block block, boolean air) {
        this.block = block;
        this.air = air;
    }

    public Block m_60734_() {
        return block;
    }

    public Material m_60767_() {
        return block.getMaterial();
    }

    public boolean m_60795_() {
        return air;
    }

    @Override
    public String toString() {
        return air ? "Block{air}" : "Block{" + block.getRegistryName() + "}";
    }
}
