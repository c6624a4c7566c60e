// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {
    protected ItemEntity() {
    }

    public ItemEntity(ServerLevel p0, double p1, double p2, double p3, ItemStack p4) {
    }

    public ItemStack m_32055_() {
        return null;
    }
}
