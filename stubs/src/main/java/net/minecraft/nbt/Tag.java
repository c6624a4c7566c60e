// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.nbt;


public interface Tag {

    default String m_7916_() {
        return null;
    }
}
