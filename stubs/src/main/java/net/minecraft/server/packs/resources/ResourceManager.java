// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {

    default boolean m_7165_(ResourceLocation p0) {
        return false;
    }
}
