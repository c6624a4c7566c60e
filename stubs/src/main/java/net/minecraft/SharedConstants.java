// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft;


public class SharedConstants {
    protected SharedConstants() {
    }

    /** Whether a typed character may go into text: not a control character, DEL or the section sign. */
    public static boolean m_136188_(char p0) {
        return p0 != '\u00a7' && p0 >= ' ' && p0 != 127;
    }

    /** The text without the characters m_136188_ refuses; line breaks are kept for multi-line input. */
    public static String m_136190_(String p0) {
        StringBuilder out = new StringBuilder();
        for (char c : p0.toCharArray()) {
            if (c == '\n' || m_136188_(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
