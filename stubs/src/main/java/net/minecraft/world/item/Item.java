// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistryEntry;

public class Item extends ForgeRegistryEntry<Item> {
    protected Item() {
    }

    @Override
    public String toString() {
        // Gives the full id with its namespace here; Minecraft gives only the path.
        return String.valueOf(getRegistryName());
    }
}
