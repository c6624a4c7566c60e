// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.nbt;


public interface Tag {

    /** The tag as text: a string tag gives its plain value, every other tag its SNBT form. */
    String m_7916_();
}
