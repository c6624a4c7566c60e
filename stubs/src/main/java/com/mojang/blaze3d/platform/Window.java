// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.platform;


public class Window {
    protected Window() {
    }

    public int m_85441_() {
        return 0;
    }

    public int m_85442_() {
        return 0;
    }

    public int m_85445_() {
        return 0;
    }

    public int m_85446_() {
        return 0;
    }

    public double m_85449_() {
        return 0.0D;
    }
}
