// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import java.util.List;

public class Screen extends GuiComponent {
    protected Screen() {
    }

    public Screen(TextComponent p0) {
    }

    public List<Object> f_169369_;

    public Component f_96539_;

    public Minecraft f_96541_;

    public int f_96543_;

    public int f_96544_;

    public Font f_96547_;

    public <T extends AbstractWidget> T m_142416_(T p0) {
        return null;
    }

    public void m_169411_(AbstractWidget p0) {
    }

    public void m_169413_() {
    }

    public boolean m_7043_() {
        return false;
    }

    public void m_7333_(PoseStack p0) {
    }

    public void m_7379_() {
    }

    protected void m_7856_() {
    }

    public void m_7861_() {
    }

    public void m_93215_(PoseStack p0, Font p1, Component p2, int p3, int p4, int p5) {
    }

    public void m_93228_(PoseStack p0, int p1, int p2, int p3, int p4, int p5, int p6) {
    }

    public void m_93236_(PoseStack p0, Font p1, String p2, int p3, int p4, int p5) {
    }

    public void m_96597_(PoseStack p0, List<Component> p1, int p2, int p3) {
    }

    public void m_96602_(PoseStack p0, Component p1, int p2, int p3) {
    }

    public static boolean m_96628_(int p0) {
        return false;
    }

    public static boolean m_96630_(int p0) {
        return false;
    }

    public static boolean m_96632_(int p0) {
        return false;
    }

    public static boolean m_96634_(int p0) {
        return false;
    }

    public static boolean m_96637_() {
        return false;
    }

    public static boolean m_96638_() {
        return false;
    }
}
