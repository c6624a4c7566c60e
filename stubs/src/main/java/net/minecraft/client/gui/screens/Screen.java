// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import standin.Host;
import org.lwjgl.glfw.GLFW;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A screen: a title, a size and its widgets, with mouse and key input passed on to them. */
public class Screen extends GuiComponent {
    /** The widgets drawn, in order. */
    public List<Object> f_169369_ = new ArrayList<>();

    /** The title. */
    public Component f_96539_;

    public Minecraft f_96541_;

    /** Width, in GUI units. */
    public int f_96543_;

    /** Height, in GUI units. */
    public int f_96544_;

    public Font f_96547_;

    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    public Screen(Component p0) {
        this.f_96539_ = p0;
    }

    /** Host-side: lays the screen out for the client at the given GUI size, dropping its old widgets, then runs its init. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        // No InitScreenEvent.Pre is posted here, and Post comes from Minecraft.m_91152_ rather
        // than from here as in Forge.
        m_169413_();
        m_7856_();
    }

    /** Host-side: the widgets that take input, in the order they were added. */
    public List<AbstractWidget> widgets() {
        return Collections.unmodifiableList(children);
    }

    /** Host-side: the widget that took the last click, or null. */
    public AbstractWidget focused() {
        return focused;
    }

    /** Adds a widget that is drawn and takes input. */
    public <T extends AbstractWidget> T m_142416_(T p0) {
        f_169369_.add(p0);
        children.add(p0);
        return p0;
    }

    public void m_169411_(AbstractWidget p0) {
        f_169369_.remove(p0);
        children.remove(p0);
        if (focused == p0) {
            focused = null;
        }
    }

    public void m_169413_() {
        f_169369_.clear();
        children.clear();
        focused = null;
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_7333_(PoseStack p0) {
    }

    /** Closes the screen. */
    public void m_7379_() {
        (f_96541_ != null ? f_96541_ : Minecraft.m_91087_()).m_91152_(null);
    }

    protected void m_7856_() {
    }

    /** Called when the screen is closed or replaced. */
    public void m_7861_() {
    }

    /** Draws the widgets. */
    @Override
    public void m_6305_(PoseStack p0, int p1, int p2, float p3) {
        for (Object renderable : new ArrayList<>(f_169369_)) {
            if (renderable instanceof AbstractWidget widget) {
                widget.m_6305_(p0, p1, p2, p3);
            }
        }
    }

    public void m_96597_(PoseStack p0, List<Component> p1, int p2, int p3) {
        for (Component line : p1) {
            m_96602_(p0, line, p2, p3);
        }
    }

    /** Draws a tooltip next to the pointer. */
    public void m_96602_(PoseStack p0, Component p1, int p2, int p3) {
        (f_96547_ != null ? f_96547_ : Minecraft.m_91087_().f_91062_).m_92889_(p0, p1, p2 + 12, p3 - 12, 0xFFFFFF);
    }

    /** A click goes to the widgets in order until one takes it; that one becomes the focused widget. */
    @Override
    public boolean m_6375_(double p0, double p1, int p2) {
        for (AbstractWidget widget : new ArrayList<>(children)) {
            if (widget.m_6375_(p0, p1, p2)) {
                focused = widget;
                dragging = p2 == 0;
                return true;
            }
        }
        return false;
    }

    /** A release goes to the focused widget, else to the widget under the pointer. */
    @Override
    public boolean m_6348_(double p0, double p1, int p2) {
        dragging = false;
        // Minecraft sends the release only to the widget under the pointer; trying the focused
        // widget first is this stub's own.
        if (focused != null && focused.m_6348_(p0, p1, p2)) {
            return true;
        }
        AbstractWidget under = widgetAt(p0, p1);
        return under != null && under != focused && under.m_6348_(p0, p1, p2);
    }

    /** A drag with the left button goes to the focused widget. */
    @Override
    public boolean m_7979_(double p0, double p1, int p2, double p3, double p4) {
        return focused != null && dragging && p2 == 0 && focused.m_7979_(p0, p1, p2, p3, p4);
    }

    /** The wheel goes to the widget under the pointer. */
    @Override
    public boolean m_6050_(double p0, double p1, double p2) {
        AbstractWidget under = widgetAt(p0, p1);
        return under != null && under.m_6050_(p0, p1, p2);
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    @Override
    public boolean m_7933_(int p0, int p1, int p2) {
        // Unlike Minecraft, Tab does not move focus here, and Escape closes without asking the
        // screen whether it should.
        if (p0 == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(p0, p1, p2);
    }

    /** Typed characters go to the focused widget. */
    @Override
    public boolean m_5534_(char p0, int p1) {
        return focused != null && focused.m_5534_(p0, p1);
    }

    /** Cut: Ctrl+X. */
    public static boolean m_96628_(int p0) {
        return p0 == GLFW.GLFW_KEY_X && m_96637_() && !m_96638_();
    }

    /** Paste: Ctrl+V. */
    public static boolean m_96630_(int p0) {
        return p0 == GLFW.GLFW_KEY_V && m_96637_() && !m_96638_();
    }

    /** Copy: Ctrl+C. */
    public static boolean m_96632_(int p0) {
        return p0 == GLFW.GLFW_KEY_C && m_96637_() && !m_96638_();
    }

    /** Select all: Ctrl+A. */
    public static boolean m_96634_(int p0) {
        return p0 == GLFW.GLFW_KEY_A && m_96637_() && !m_96638_();
    }

    /** Whether Control is held; the stand-in has no Control key, so never. */
    public static boolean m_96637_() {
        return false;
    }

    /** Whether Shift is held: the sneak key (left Shift) held with the host's hold sneak. */
    public static boolean m_96638_() {
        return Host.minecraft != null && Host.minecraft.f_91066_.f_92090_.m_90857_();
    }

    private AbstractWidget widgetAt(double x, double y) {
        for (AbstractWidget widget : children) {
            if (widget.m_5953_(x, y)) {
                return widget;
            }
        }
        return null;
    }
}
