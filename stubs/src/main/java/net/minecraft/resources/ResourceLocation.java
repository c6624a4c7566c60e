// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.resources;


public class ResourceLocation {
    protected ResourceLocation() {
    }

    public ResourceLocation(String p0) {
    }

    public ResourceLocation(String p0, String p1) {
    }

    public String m_135815_() {
        return null;
    }

    public String m_135827_() {
        return null;
    }
}
