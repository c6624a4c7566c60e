// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** A rectangle on a screen with a label, that can be hovered, focused and clicked. */
public abstract class AbstractWidget extends GuiComponent {
    /** Width. */
    public int f_93618_;

    /** Height. */
    public int f_93619_;

    /** Left edge. */
    public int f_93620_;

    /** Top edge. */
    public int f_93621_;

    /** Whether the mouse was over the widget when it was last drawn. */
    public boolean f_93622_;

    /** Active: takes clicks. */
    public boolean f_93623_ = true;

    /** Visible: drawn and takes clicks. */
    public boolean f_93624_ = true;

    private Component message;
    private boolean focused;

    public AbstractWidget(int p0, int p1, int p2, int p3, Component p4) {
        this.f_93620_ = p0;
        this.f_93621_ = p1;
        this.f_93618_ = p2;
        this.f_93619_ = p3;
        this.message = p4;
    }

    public void m_142291_(NarrationElementOutput p0) {
    }

    /** Hovered or focused. */
    public boolean m_198029_() {
        return f_93622_ || focused;
    }

    public int m_5711_() {
        return f_93618_;
    }

    public int m_93694_() {
        return f_93619_;
    }

    public Component m_6035_() {
        return message;
    }

    public void m_93666_(Component p0) {
        this.message = p0;
    }

    public void m_93692_(boolean p0) {
        this.focused = p0;
    }

    public boolean m_93696_() {
        return focused;
    }

    /** Draws the widget when visible, noting first whether the mouse is over it. */
    @Override
    public void m_6305_(PoseStack p0, int p1, int p2, float p3) {
        if (f_93624_) {
            f_93622_ = within(p1, p2);
            m_6303_(p0, p1, p2, p3);
        }
    }

    /** Draws the label centred in the widget, then the tooltip while hovered. */
    public void m_6303_(PoseStack p0, int p1, int p2, float p3) {
        // Only the label is drawn here; Minecraft's renderButton also draws the button texture.
        if (message != null) {
            m_93215_(p0, Minecraft.m_91087_().f_91062_, message, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
        }
        if (m_198029_()) {
            m_7428_(p0, p1, p2);
        }
    }

    public void m_7428_(PoseStack p0, int p1, int p2) {
    }

    /** A click with a button the widget takes, on the widget while it is active and visible, plays the click sound and runs onClick. */
    @Override
    public boolean m_6375_(double p0, double p1, int p2) {
        if (m_7972_(p2) && m_93680_(p0, p1)) {
            m_7435_(Minecraft.m_91087_().m_91106_());
            m_5716_(p0, p1);
            return true;
        }
        return false;
    }

    public void m_5716_(double p0, double p1) {
    }

    public boolean m_7920_(int p0, int p1, int p2) {
        return false;
    }

    /** Whether a click at this point lands on the widget. */
    public boolean m_93680_(double p0, double p1) {
        return f_93623_ && f_93624_ && within(p0, p1);
    }

    public boolean m_5953_(double p0, double p1) {
        return f_93623_ && f_93624_ && within(p0, p1);
    }

    public void m_7435_(SoundManager p0) {
        if (p0 != null) {
            p0.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
        }
    }

    /** Only the left button clicks. */
    protected boolean m_7972_(int p0) {
        return p0 == 0;
    }

    private boolean within(double x, double y) {
        return x >= f_93620_ && y >= f_93621_ && x < f_93620_ + f_93618_ && y < f_93621_ + f_93619_;
    }
}
