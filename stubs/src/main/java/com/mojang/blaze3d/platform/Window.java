// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.platform;


/** The game window: a fixed size in pixels and a GUI scale; GUI coordinates are pixels divided by the scale. */
public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    /** Host-side: a window of the given size in pixels, with the given GUI scale. */
    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** Width in pixels. */
    public int m_85441_() {
        return width;
    }

    /** Height in pixels. */
    public int m_85442_() {
        return height;
    }

    /** Width in GUI units. */
    public int m_85445_() {
        // Truncates; Minecraft rounds a partial GUI unit up.
        return width / guiScale;
    }

    /** Height in GUI units. */
    public int m_85446_() {
        return height / guiScale;
    }

    public double m_85449_() {
        return guiScale;
    }
}
