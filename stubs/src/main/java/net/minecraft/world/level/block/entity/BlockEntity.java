// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block.entity;


public abstract class BlockEntity {
    protected BlockEntity() {
    }

    /** One game tick of the block entity's own work (found by name through reflection). */
    public void tick() {
    }
}
