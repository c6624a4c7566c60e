// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client;


/** Holds the clipboard. */
public class KeyboardHandler {
    private String clipboard = "";

    protected KeyboardHandler() {
    }

    public String m_90876_() {
        // The text lives only in this field here; Minecraft reads and writes the system clipboard.
        return clipboard;
    }

    public void m_90911_(String p0) {
        this.clipboard = p0;
    }
}
