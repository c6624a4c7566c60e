// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client;


public class KeyboardHandler {
    protected KeyboardHandler() {
    }

    public String m_90876_() {
        return null;
    }

    public void m_90911_(String p0) {
    }
}
