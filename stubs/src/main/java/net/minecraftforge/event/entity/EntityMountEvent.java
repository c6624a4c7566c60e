// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EntityMountEvent extends EntityEvent {
    protected EntityMountEvent() {
    }

    public Entity getEntityBeingMounted() {
        return null;
    }

    public LivingEntity getEntityMounting() {
        return null;
    }

    public boolean isDismounting() {
        return false;
    }
}
