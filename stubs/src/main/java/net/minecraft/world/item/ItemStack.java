// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class ItemStack {
    protected ItemStack() {
    }

    public ItemStack(Item p0) {
    }

    public ItemStack(Item p0, int p1) {
    }

    public static ItemStack f_41583_;

    public int m_41613_() {
        return 0;
    }

    public boolean m_41619_() {
        return false;
    }

    public static ItemStack m_41712_(CompoundTag p0) {
        return null;
    }

    public Item m_41720_() {
        return null;
    }

    public static boolean m_41728_(ItemStack p0, ItemStack p1) {
        return false;
    }

    public CompoundTag m_41737_(String p0) {
        return null;
    }

    public CompoundTag m_41739_(CompoundTag p0) {
        return null;
    }

    public void m_41751_(CompoundTag p0) {
    }

    public boolean m_41763_() {
        return false;
    }

    public void m_41764_(int p0) {
    }

    public ItemStack m_41777_() {
        return null;
    }

    public boolean m_41782_() {
        return false;
    }

    public CompoundTag m_41783_() {
        return null;
    }

    public CompoundTag m_41784_() {
        return null;
    }

    public Component m_41786_() {
        return null;
    }
}
