// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client;


public class MouseHandler {
    protected MouseHandler() {
    }

    public int m_91589_() {
        return 0;
    }

    public int m_91594_() {
        return 0;
    }
}
