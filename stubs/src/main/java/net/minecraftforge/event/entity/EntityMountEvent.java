// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An entity starts or stops riding another; cancelling keeps things as they were. */
public class EntityMountEvent extends EntityEvent {
    private final Entity entityMounting;
    private final Entity entityBeingMounted;
    private final boolean mounting;

    /**
     * Forge keeps the level for getWorldObj; this stub drops it.
     */
    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, Level world, boolean mounting) {
        super(entityMounting);
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.mounting = mounting;
    }

    public Entity getEntityBeingMounted() {
        return entityBeingMounted;
    }

    public Entity getEntityMounting() {
        return entityMounting;
    }

    public boolean isDismounting() {
        return !mounting;
    }
}
