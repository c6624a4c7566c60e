// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen over a container menu: a background image centred on the screen, with labels drawn relative to it. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** The label of the player's inventory. */
    public Component f_169604_ = new TextComponent("Inventory");

    /** Image width. */
    public int f_97726_ = 176;

    /** Image height. */
    public int f_97727_ = 166;

    /** The menu. */
    public T f_97732_;

    /** Left edge of the image. */
    public int f_97735_;

    /** Top edge of the image. */
    public int f_97736_;

    public AbstractContainerScreen(T p0, Inventory p1, Component p2) {
        super(p2);
        this.f_97732_ = p0;
    }

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }

    /** Centres the image on the screen. */
    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    /** Draws the background, then the widgets, then the labels relative to the image. */
    @Override
    public void m_6305_(PoseStack p0, int p1, int p2, float p3) {
        m_7286_(p0, p3, p1, p2);
        super.m_6305_(p0, p1, p2, p3);
        p0.m_85836_();
        p0.m_85837_(f_97735_, f_97736_, 0.0D);
        m_7027_(p0, p1, p2);
        p0.m_85849_();
    }

    /** The menu has no slots in the stand-in, so there is no slot tooltip. */
    public void m_7025_(PoseStack p0, int p1, int p2) {
    }

    /** Draws the title and the inventory label. */
    protected void m_7027_(PoseStack p0, int p1, int p2) {
        this.f_96547_.m_92889_(p0, this.f_96539_, 8, 6, 0x404040);
        this.f_96547_.m_92889_(p0, this.f_169604_, 8, this.f_97727_ - 94, 0x404040);
    }

    protected void m_7286_(PoseStack p0, float p1, int p2, int p3) {
    }

    /** A container screen does not pause the game. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Closing tells the menu it was closed by the local player, then closes the screen. */
    @Override
    public void m_7379_() {
        if (f_97732_ != null && f_96541_ != null && f_96541_.f_91074_ != null) {
            f_97732_.m_6877_(f_96541_.f_91074_);
        }
        super.m_7379_();
    }
}
