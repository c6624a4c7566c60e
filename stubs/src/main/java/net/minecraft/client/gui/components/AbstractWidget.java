// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget extends GuiComponent {
    protected AbstractWidget() {
    }

    public AbstractWidget(int p0, int p1, int p2, int p3, Component p4) {
    }

    public int f_93618_;

    public int f_93619_;

    public int f_93620_;

    public int f_93621_;

    public boolean f_93624_;

    public void m_142291_(NarrationElementOutput p0) {
    }

    public boolean m_198029_() {
        return false;
    }

    public int m_5711_() {
        return 0;
    }

    public void m_6303_(PoseStack p0, int p1, int p2, float p3) {
    }

    public void m_7428_(PoseStack p0, int p1, int p2) {
    }

    public boolean m_7920_(int p0, int p1, int p2) {
        return false;
    }

    public void m_93692_(boolean p0) {
    }

    public int m_93694_() {
        return 0;
    }

    public boolean m_93696_() {
        return false;
    }
}
