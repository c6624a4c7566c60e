// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistryEntry;
import java.util.ArrayList;
import java.util.List;

public class Block extends ForgeRegistryEntry<Block> {
    private final Material material;
    private final BlockState defaultState;

    /** A solid block. */
    protected Block() {
        this(true);
    }

    /** Host-side: a block that blocks movement or (plants, torches ...) does not. */
    protected Block(boolean solid) {
        this.material = new Material(solid);
        this.defaultState = new BlockState(this, false);
    }

    /** What breaking the block drops: its item, if it has one. */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        // No loot table, unlike Minecraft: the drop is always just the block's own item.
        List<ItemStack> drops = new ArrayList<>();
        Item item = state.m_60734_().m_5456_();
        if (item != Items.f_41852_) {
            drops.add(new ItemStack(item));
        }
        return drops;
    }

    /** The state's number: the block's id in the block registry. */
    public static int m_49956_(BlockState state) {
        // Here this is the block's registry id; Minecraft gives each block state its own id.
        return Math.max(0, Registry.f_122824_.m_7447_(state.m_60734_()));
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    /** The block's item (registered under the block's id), or air when it has none. */
    public Item m_5456_() {
        Item air = Items.f_41852_;
        Item item = getRegistryName() == null ? null : ForgeRegistries.ITEMS.getValue(getRegistryName());
        return item instanceof BlockItem blockItem && blockItem.m_40614_() == this ? item : air;
    }

    /** Host-side: what the block is made of. */
    public Material getMaterial() {
        return material;
    }
}
