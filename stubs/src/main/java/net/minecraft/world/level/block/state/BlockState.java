// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Material;

public class BlockState {
    protected BlockState() {
    }

    public Block m_60734_() {
        return null;
    }

    public Material m_60767_() {
        return null;
    }

    public boolean m_60795_() {
        return false;
    }
}
