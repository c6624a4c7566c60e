// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.platform;


public class InputConstants {
    protected InputConstants() {
    }

    public enum Type {
        KEYSYM;
    }
}
