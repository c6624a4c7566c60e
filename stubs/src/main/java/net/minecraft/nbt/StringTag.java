// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.nbt;


public class StringTag implements Tag {
    protected StringTag() {
    }

    public static Tag m_129297_(String p0) {
        return null;
    }
}
