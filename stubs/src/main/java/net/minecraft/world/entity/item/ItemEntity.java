// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>m_20704_((type, level) -> null, null)
            .m_20699_(0.25F, 0.25F).m_20712_("item");

    private ItemStack item;

    public ItemEntity(Level p0, double p1, double p2, double p3, ItemStack p4) {
        super(TYPE, p0);
        // Unlike the game's item entity, this stub sets no random rotation or starting motion.
        m_6034_(p1, p2, p3);
        this.item = p4;
    }

    public ItemStack m_32055_() {
        return item;
    }

    @Override
    public void m_7380_(CompoundTag p0) {
        super.m_7380_(p0);
        if (!item.m_41619_()) {
            p0.m_128365_("Item", item.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_7378_(CompoundTag p0) {
        super.m_7378_(p0);
        if (p0.m_128441_("Item")) {
            item = ItemStack.m_41712_(p0.m_128469_("Item"));
        }
    }
}
