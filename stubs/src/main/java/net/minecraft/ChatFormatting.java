// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft;


public enum ChatFormatting {
    AQUA('b', 0x55FFFF),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    GREEN('a', 0x55FF55),
    RED('c', 0xFF5555);

    private final char code;
    private final int color;

    ChatFormatting(char code, int color) {
        this.code = code;
        this.color = color;
    }

    /** Host-side: the RGB colour this formatting gives text. */
    public int color() {
        return color;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
