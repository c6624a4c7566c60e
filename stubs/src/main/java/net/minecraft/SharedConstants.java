// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft;


public class SharedConstants {
    protected SharedConstants() {
    }

    public static boolean m_136188_(char p0) {
        return false;
    }

    public static String m_136190_(String p0) {
        return null;
    }
}
