// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget that runs its press action when clicked. */
public class Button extends AbstractWidget {
    private final Button.OnPress onPress;

    public Button(int p0, int p1, int p2, int p3, Component p4, Button.OnPress p5) {
        super(p0, p1, p2, p3, p4);
        this.onPress = p5;
    }

    @Override
    public void m_5716_(double p0, double p1) {
        onPress.m_93750_(this);
    }

    public interface OnPress {

        void m_93750_(Button p0);
    }
}
