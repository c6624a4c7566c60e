// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public abstract class ForgeRegistryEntry<V> {
    private ResourceLocation registryName;

    protected ForgeRegistryEntry() {
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    /** Host-side: set by the registry an entry is registered in. */
    public void setRegistryName(ResourceLocation name) {
        // Overwrites; Forge throws when named.
        registryName = name;
    }
}
