// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import java.util.ArrayList;
import java.util.List;

/** A fixed-width font (6 px a character, 9 px a line) that draws nothing but records each string drawn in the current frame. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    public int f_92710_ = 9;

    private final List<String> drawn = new ArrayList<>();

    /** Host-side: the font of the client. */
    public Font() {
    }

    /** Host-side: the strings drawn since the last clearFrame(), in drawing order. */
    public List<String> drawnThisFrame() {
        return new ArrayList<>(drawn);
    }

    /** Host-side: starts a new frame. */
    public void clearFrame() {
        drawn.clear();
    }

    public void m_92763_(PoseStack p0, Component p1, int p2, int p3, int p4) {
        record(p1.getString());
    }

    public String m_92834_(String p0, int p1) {
        String text = p0;
        while (m_92895_(text) > p1) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    public int m_92852_(Component p0) {
        return m_92895_(p0.getString());
    }

    public void m_92877_(PoseStack p0, FormattedCharSequence p1, float p2, float p3, int p4) {
        record(p1.text());
    }

    public void m_92883_(PoseStack p0, String p1, float p2, float p3, int p4) {
        record(p1);
    }

    public void m_92889_(PoseStack p0, Component p1, float p2, float p3, int p4) {
        record(p1.getString());
    }

    public int m_92895_(String p0) {
        return p0 == null ? 0 : plain(p0).length() * CHAR_WIDTH;
    }

    /** Wraps the text into lines no wider than the width: at spaces where it can, inside a word where it must. */
    public List<FormattedCharSequence> m_92923_(Component p0, int p1) {
        // A line holds whole characters of 6 units each; Minecraft measures each glyph, so it
        // breaks lines elsewhere.
        int perLine = Math.max(1, p1 / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : p0.getString().split("\n", -1)) {
            String rest = paragraph;
            while (plain(rest).length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    lines.add(new FormattedCharSequence(rest.substring(0, perLine)));
                    rest = rest.substring(perLine);
                } else {
                    lines.add(new FormattedCharSequence(rest.substring(0, cut)));
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(new FormattedCharSequence(rest));
        }
        return lines;
    }

    private void record(String text) {
        String shown = text == null ? "" : plain(text);
        if (!shown.isBlank()) {
            drawn.add(shown);
        }
    }

    /** The text without its formatting codes (a section sign and the character after it), which are not drawn. */
    private static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
