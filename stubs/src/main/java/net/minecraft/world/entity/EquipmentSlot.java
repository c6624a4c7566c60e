// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;


public enum EquipmentSlot {
    CHEST, FEET, HEAD, LEGS, MAINHAND;

    public EquipmentSlot.Type m_20743_() {
        return null;
    }

    public enum Type {
        ARMOR;
    }
}
