// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;

/** Drawing helpers: shapes and textures draw nothing; text goes through the font, which records it. */
public class GuiComponent {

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

    public void m_93228_(PoseStack p0, int p1, int p2, int p3, int p4, int p5, int p6) {
    }

    public static void m_93133_(PoseStack p0, int p1, int p2, float p3, float p4, int p5, int p6, int p7, int p8) {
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
