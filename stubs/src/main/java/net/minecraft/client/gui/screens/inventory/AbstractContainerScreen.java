// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected AbstractContainerScreen() {
    }

    public AbstractContainerScreen(AbstractContainerMenu p0, Inventory p1, Component p2) {
    }

    public Component f_169604_;

    public int f_97726_;

    public int f_97727_;

    public T f_97732_;

    public int f_97735_;

    public int f_97736_;

    public void m_7025_(PoseStack p0, int p1, int p2) {
    }

    protected void m_7027_(PoseStack p0, int p1, int p2) {
    }

    protected void m_7286_(PoseStack p0, float p1, int p2, int p3) {
    }
}
