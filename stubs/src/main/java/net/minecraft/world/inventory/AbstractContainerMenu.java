// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import java.util.ArrayList;
import java.util.Objects;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    private final int containerId;

    public final NonNullList<Slot> f_38839_ = new NonNullList<>(new ArrayList<>()) {
    };

    public AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** Fails when the container has fewer slots than the menu needs. */
    public void m_38869_(Container container, int size) {
        if (container.m_6643_() < size) {
            throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + size);
        }
    }

    public void m_38897_(Slot slot) {
        f_38839_.add(slot);
    }

    /**
     * Moves the stack into the menu slots from start (included) to end (excluded), backwards when reverse: first
     * onto stacks of the same item, then into empty slots. The stack's count drops by what moved; true if any did.
     */
    public boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < end - start && !stack.m_41619_(); i++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - i : start + i);
                ItemStack there = slot.m_7993_();
                int room = stack.getMaxStackSize() - there.m_41613_();
                if (pass == 0 && !there.m_41619_() && ItemStack.m_41728_(there, stack)
                        && Objects.equals(there.m_41783_(), stack.m_41783_()) && room > 0) {
                    int amount = Math.min(room, stack.m_41613_());
                    there.m_41764_(there.m_41613_() + amount);
                    stack.m_41764_(stack.m_41613_() - amount);
                    slot.m_6654_();
                    moved = true;
                } else if (pass == 1 && there.m_41619_()) {
                    int amount = Math.min(stack.getMaxStackSize(), stack.m_41613_());
                    ItemStack placed = stack.m_41777_();
                    placed.m_41764_(amount);
                    stack.m_41764_(stack.m_41613_() - amount);
                    slot.m_5852_(placed);
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Whether the player may keep using the menu. */
    public boolean m_6875_(Player player) {
        // Always true in this stub; in Minecraft each menu decides.
        return true;
    }

    /** Called when the player closes the menu. */
    public void m_6877_(Player player) {
    }

    /** Shift-click on a slot: what moved, or the empty stack when nothing did. */
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /** Host-side: the menu's type. */
    public MenuType<?> getMenuType() {
        return menuType;
    }

    /** Host-side: the number the server gave the open menu. */
    public int getContainerId() {
        return containerId;
    }
}
