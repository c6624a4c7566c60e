// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import java.util.ArrayList;
import java.util.List;

/** Drawing helpers: shapes draw nothing; textures draw nothing but are recorded (the host prints the HUD's); text goes through the font, which records it. */
public class GuiComponent {
    private static final List<String> drawn = new ArrayList<>();

    public GuiComponent() {
    }

    public boolean m_5534_(char p0, int p1) {
        return false;
    }

    public boolean m_6050_(double p0, double p1, double p2) {
        return false;
    }

    public void m_6305_(PoseStack p0, int p1, int p2, float p3) {
    }

    public boolean m_6348_(double p0, double p1, int p2) {
        return false;
    }

    public boolean m_6375_(double p0, double p1, int p2) {
        return false;
    }

    public boolean m_7933_(int p0, int p1, int p2) {
        return false;
    }

    public boolean m_7979_(double p0, double p1, int p2, double p3, double p4) {
        return false;
    }

    /**
     * Unlike m_93133_, this blit is neither drawn nor recorded; Minecraft draws the texture
     * region.
     */
    public void m_93228_(PoseStack p0, int p1, int p2, int p3, int p4, int p5, int p6) {
    }

    /** Host-side: the textures drawn since the last clearFrame(), in drawing order. */
    public static List<String> drawnThisFrame() {
        return new ArrayList<>(drawn);
    }

    /** Host-side: starts a new frame. */
    public static void clearFrame() {
        drawn.clear();
    }

    /** Draws the shader texture (recorded by its file name) at x, y with the given width and height. */
    public static void m_93133_(PoseStack p0, int p1, int p2, float p3, float p4, int p5, int p6, int p7, int p8) {
        String texture = String.valueOf(RenderSystem.shaderTexture());
        drawn.add(texture.substring(texture.lastIndexOf('/') + 1) + " " + p1 + "," + p2 + " " + p5 + "x" + p6);
    }

    public static void m_93172_(PoseStack p0, int p1, int p2, int p3, int p4, int p5) {
    }

    /** Draws text centred on x. */
    public static void m_93208_(PoseStack p0, Font p1, String p2, int p3, int p4, int p5) {
        p1.m_92883_(p0, p2, p3 - p1.m_92895_(p2) / 2, p4, p5);
    }

    /** Draws text centred on x. */
    public static void m_93215_(PoseStack p0, Font p1, Component p2, int p3, int p4, int p5) {
        p1.m_92889_(p0, p2, p3 - p1.m_92852_(p2) / 2, p4, p5);
    }

    public static void m_93236_(PoseStack p0, Font p1, String p2, int p3, int p4, int p5) {
        p1.m_92883_(p0, p2, p3, p4, p5);
    }
}
