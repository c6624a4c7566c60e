// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;


public enum EquipmentSlot {
    /**
     * Minecraft also has OFFHAND and lists MAINHAND first; here there is no OFFHAND and values()
     * runs in this order.
     */
    CHEST(EquipmentSlot.Type.ARMOR), FEET(EquipmentSlot.Type.ARMOR), HEAD(EquipmentSlot.Type.ARMOR),
    LEGS(EquipmentSlot.Type.ARMOR), MAINHAND(EquipmentSlot.Type.HAND);

    private final EquipmentSlot.Type type;

    EquipmentSlot(EquipmentSlot.Type type) {
        this.type = type;
    }

    public EquipmentSlot.Type m_20743_() {
        return type;
    }

    public enum Type {
        ARMOR, HAND;
    }
}
