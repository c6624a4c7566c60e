// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public abstract class BaseComponent implements MutableComponent {
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    protected BaseComponent() {
    }

    /** This component's own text, without its siblings. */
    abstract String contents();

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(contents());
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    @Override
    public Component m_7220_(MutableComponent p0) {
        siblings.add(p0);
        return this;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public MutableComponent m_130938_(UnaryOperator<Style> p0) {
        return m_6270_(p0.apply(style));
    }

    @Override
    public MutableComponent m_130940_(ChatFormatting p0) {
        return m_6270_(style.m_131140_(p0));
    }

    @Override
    public MutableComponent m_130948_(Style p0) {
        return m_6270_(p0.applyTo(style));
    }

    @Override
    public MutableComponent m_6270_(Style p0) {
        style = p0;
        return this;
    }

    @Override
    public String toString() {
        // Gives only the plain text here, unlike Minecraft, where toString prints the component's
        // text, siblings and style.
        return getString();
    }
}
