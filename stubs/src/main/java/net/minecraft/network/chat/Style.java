// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    protected Style() {
    }

    public static Style f_131099_;

    public Style m_131136_(Boolean p0) {
        return null;
    }

    public Style m_131140_(ChatFormatting p0) {
        return null;
    }

    public Style m_131148_(TextColor p0) {
        return null;
    }

    public Style m_178520_(int p0) {
        return null;
    }
}
