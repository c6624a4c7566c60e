// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.TextComponent;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: a click on it focuses it, and while focused it takes typed characters and editing keys. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;

    public EditBox(Font p0, int p1, int p2, int p3, int p4, TextComponent p5) {
        super(p1, p2, p3, p4, p5);
        this.font = p0;
    }

    /** Sets the text, cut to the maximum length, with the cursor at its end. */
    public void m_94144_(String p0) {
        // No filter or responder runs here; Minecraft's setValue also checks the filter and
        // reports the change.
        value = p0.length() > maxLength ? p0.substring(0, maxLength) : p0;
        cursor = value.length();
    }

    public String m_94155_() {
        return value;
    }

    public void m_94194_(boolean p0) {
        this.bordered = p0;
    }

    public void m_94199_(int p0) {
        maxLength = p0;
        if (value.length() > maxLength) {
            m_94144_(value);
        }
    }

    /** A click on the field focuses it and puts the cursor under the pointer; a click elsewhere unfocuses it. */
    @Override
    public boolean m_6375_(double p0, double p1, int p2) {
        boolean over = f_93624_ && p0 >= f_93620_ && p0 < f_93620_ + f_93618_ && p1 >= f_93621_ && p1 < f_93621_ + f_93619_;
        m_93692_(over);
        if (over && p2 == 0) {
            int column = (int) (p0 - textX()) / Math.max(1, font.m_92895_("_"));
            cursor = Math.max(0, Math.min(value.length(), column));
        }
        return over;
    }

    @Override
    public boolean m_5534_(char p0, int p1) {
        if (!m_93696_() || !f_93623_ || !SharedConstants.m_136188_(p0)) {
            return false;
        }
        if (value.length() < maxLength) {
            value = value.substring(0, cursor) + p0 + value.substring(cursor);
            cursor++;
        }
        return true;
    }

    @Override
    public boolean m_7933_(int p0, int p1, int p2) {
        if (!m_93696_() || !f_93623_) {
            return false;
        }
        // Only these keys here; Minecraft also handles copy, paste, cut, select all and Shift
        // selection.
        switch (p0) {
            case GLFW.GLFW_KEY_BACKSPACE:
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
                return true;
            case GLFW.GLFW_KEY_DELETE:
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
                return true;
            case GLFW.GLFW_KEY_LEFT:
                cursor = Math.max(0, cursor - 1);
                return true;
            case GLFW.GLFW_KEY_RIGHT:
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            case GLFW.GLFW_KEY_HOME:
                cursor = 0;
                return true;
            case GLFW.GLFW_KEY_END:
                cursor = value.length();
                return true;
            default:
                return false;
        }
    }

    /** Draws the text. */
    @Override
    public void m_6303_(PoseStack p0, int p1, int p2, float p3) {
        font.m_92883_(p0, value, textX(), f_93621_ + (f_93619_ - 8) / 2, f_93623_ ? 0xE0E0E0 : 0x707070);
    }

    private int textX() {
        return bordered ? f_93620_ + 4 : f_93620_;
    }
}
