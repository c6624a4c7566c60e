// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A named action bound to a key; the host presses and releases it. */
public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private boolean down;

    public KeyMapping(String p0, InputConstants.Type p1, int p2, String p3) {
        this.name = p0;
        this.key = p2;
        this.category = p3;
    }

    /** Whether the key is held down. */
    public boolean m_90857_() {
        return down;
    }

    /** Host-side: the mapping's name, a language key such as "key.jump". */
    public String getName() {
        return name;
    }

    /** Host-side: the key goes down. */
    public void press() {
        down = true;
    }

    /** Host-side: the key comes up. */
    public void release() {
        down = false;
    }
}
