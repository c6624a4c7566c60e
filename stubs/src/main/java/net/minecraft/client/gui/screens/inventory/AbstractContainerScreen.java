// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkHooks;
import standin.Host;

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

    /** Draws the background, then the widgets, the slots' stack sizes (items themselves draw nothing here), then the labels relative to the image. */
    @Override
    public void m_6305_(PoseStack p0, int p1, int p2, float p3) {
        m_7286_(p0, p3, p1, p2);
        super.m_6305_(p0, p1, p2, p3);
        if (f_97732_ != null) {
            for (Slot slot : f_97732_.f_38839_) {
                if (slot.m_7993_().m_41613_() > 1) {
                    // Fixed at x + 11; Minecraft right-aligns the count at x + 17 minus its width,
                    // which matches only for one digit (6 units).
                    f_96547_.m_92883_(p0, String.valueOf(slot.m_7993_().m_41613_()), f_97735_ + slot.x + 11, f_97736_ + slot.y + 9, 0xFFFFFF);
                }
            }
        }
        p0.m_85836_();
        p0.m_85837_(f_97735_, f_97736_, 0.0D);
        m_7027_(p0, p1, p2);
        p0.m_85849_();
    }

    /** The tooltip of the slot under the pointer: the name of the item it holds. */
    public void m_7025_(PoseStack p0, int p1, int p2) {
        Slot slot = slotAt(p1, p2);
        if (slot != null && slot.m_6657_()) {
            m_96602_(p0, slot.m_7993_().m_41786_(), p1, p2);
        }
    }

    /**
     * A click on a slot. The stand-in has no stack on the pointer, so the click moves the slot's stack as a
     * shift-click does: on the server's copy of the menu, whose slots the screen's copy then shows.
     */
    @Override
    public boolean m_6375_(double p0, double p1, int p2) {
        Slot slot = slotAt(p0, p1);
        AbstractContainerMenu server = NetworkHooks.serverMenu;
        if (slot == null || server == null || server.getContainerId() != f_97732_.getContainerId()) {
            return super.m_6375_(p0, p1, p2);
        }
        int index = f_97732_.f_38839_.indexOf(slot);
        Host.runAs(LogicalSide.SERVER, () -> server.m_7648_(Host.player, index));
        for (int i = 0; i < Math.min(server.f_38839_.size(), f_97732_.f_38839_.size()); i++) {
            f_97732_.f_38839_.get(i).m_5852_(server.f_38839_.get(i).m_7993_().m_41777_());
        }
        return true;
    }

    private Slot slotAt(double x, double y) {
        if (f_97732_ == null) {
            return null;
        }
        for (Slot slot : f_97732_.f_38839_) {
            // A 16 by 16 square; Minecraft's isHovering widens it by one unit on each side, to 18
            // by 18.
            if (x >= f_97735_ + slot.x && x < f_97735_ + slot.x + 16 && y >= f_97736_ + slot.y && y < f_97736_ + slot.y + 16) {
                return slot;
            }
        }
        return null;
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

    /**
     * Closing tells the menu it was closed by the local player and, as the close reaches the server, the server's
     * menu and the container-close event; then it closes the screen.
     */
    @Override
    public void m_7379_() {
        if (f_97732_ != null && f_96541_ != null && f_96541_.f_91074_ != null) {
            f_97732_.m_6877_(f_96541_.f_91074_);
        }
        AbstractContainerMenu serverMenu = NetworkHooks.serverMenu;
        if (serverMenu != null && Host.player != null) {
            NetworkHooks.serverMenu = null;
            Host.runAs(LogicalSide.SERVER, () -> {
                serverMenu.m_6877_(Host.player);
                Host.FORGE_BUS.post(new PlayerContainerEvent.Close(Host.player));
            });
        }
        super.m_7379_();
    }
}
