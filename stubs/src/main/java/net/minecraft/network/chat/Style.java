// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An immutable text style: colour and bold; null means "not set". */
public class Style {
    public static Style f_131099_ = new Style(null, null);

    private final TextColor color;
    private final Boolean bold;

    private Style(TextColor color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public Style m_131136_(Boolean p0) {
        return new Style(color, p0);
    }

    public Style m_131140_(ChatFormatting p0) {
        return m_178520_(p0.color());
    }

    public Style m_131148_(TextColor p0) {
        return new Style(p0, bold);
    }

    public Style m_178520_(int p0) {
        return m_131148_(TextColor.m_131266_(p0));
    }

    /** This style laid over another: what this one does not set is taken from the other. */
    Style applyTo(Style base) {
        return new Style(color != null ? color : base.color, bold != null ? bold : base.bold);
    }
}
