// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.components;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractWidget {
    protected Button() {
    }

    public Button(int p0, int p1, int p2, int p3, Component p4, Button.OnPress p5) {
    }

    public boolean f_93622_;

    public boolean f_93623_;

    public void m_5716_(double p0, double p1) {
    }

    public boolean m_5953_(double p0, double p1) {
        return false;
    }

    public Component m_6035_() {
        return null;
    }

    public void m_7435_(SoundManager p0) {
    }

    protected boolean m_7972_(int p0) {
        return false;
    }

    public void m_93666_(MutableComponent p0) {
    }

    public boolean m_93680_(double p0, double p1) {
        return false;
    }

    public interface OnPress {

        void m_93750_(Button p0);
    }
}
