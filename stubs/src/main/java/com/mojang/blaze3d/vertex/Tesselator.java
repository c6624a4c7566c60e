// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.vertex;


public class Tesselator {
    protected Tesselator() {
    }

    public static Tesselator m_85913_() {
        return null;
    }

    public void m_85914_() {
    }

    public BufferBuilder m_85915_() {
        return null;
    }
}
