// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

/** The client's resources: the assets/ folders on the classpath. */
public interface ResourceManager {

    /** Whether assets/<namespace>/<path> is on the classpath. */
    default boolean m_7165_(ResourceLocation p0) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ResourceManager.class.getClassLoader();
        }
        return loader.getResource("assets/" + p0.m_135827_() + "/" + p0.m_135815_()) != null;
    }
}
