// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import java.util.List;

public class Font {
    protected Font() {
    }

    public int f_92710_;

    public void m_92763_(PoseStack p0, Component p1, int p2, int p3, int p4) {
    }

    public String m_92834_(String p0, int p1) {
        return null;
    }

    public int m_92852_(Component p0) {
        return 0;
    }

    public void m_92877_(PoseStack p0, FormattedCharSequence p1, float p2, float p3, int p4) {
    }

    public void m_92883_(PoseStack p0, String p1, float p2, float p3, int p4) {
    }

    public void m_92889_(PoseStack p0, Component p1, float p2, float p3, int p4) {
    }

    public int m_92895_(String p0) {
        return 0;
    }

    public List<FormattedCharSequence> m_92923_(Component p0, int p1) {
        return null;
    }
}
