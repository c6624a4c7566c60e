// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;

    /** Host-side: armour worn in the given slot. */
    public ArmorItem(EquipmentSlot slot) {
        this.slot = slot;
    }

    public EquipmentSlot m_40402_() {
        return slot;
    }
}
