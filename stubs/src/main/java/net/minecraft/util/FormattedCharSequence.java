// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.util;


/** One line of text as the font wrapped it. */
public class FormattedCharSequence {
    /**
     * A class holding plain text here, while Minecraft's is an interface.
     */
    private final String text;

    /** Host-side: a line of plain text. */
    public FormattedCharSequence(String text) {
        this.text = text;
    }

    /** Host-side: the line's text. */
    public String text() {
        return text;
    }
}
