// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public abstract class ForgeRegistryEntry<V> {
    protected ForgeRegistryEntry() {
    }

    public ResourceLocation getRegistryName() {
        return null;
    }
}
