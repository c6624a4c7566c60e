// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.TextComponent;

public class EditBox extends AbstractWidget {
    protected EditBox() {
    }

    public EditBox(Font p0, int p1, int p2, int p3, int p4, TextComponent p5) {
    }

    public void m_94144_(String p0) {
    }

    public String m_94155_() {
        return null;
    }

    public void m_94194_(boolean p0) {
    }

    public void m_94199_(int p0) {
    }
}
