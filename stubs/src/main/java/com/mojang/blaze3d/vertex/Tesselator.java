// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.vertex;


/** The shared vertex builder; what is built is drawn nowhere. */
public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private final BufferBuilder builder = new BufferBuilder();

    protected Tesselator() {
    }

    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    public void m_85914_() {
    }

    public BufferBuilder m_85915_() {
        return builder;
    }
}
