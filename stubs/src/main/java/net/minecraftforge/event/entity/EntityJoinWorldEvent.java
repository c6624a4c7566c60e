// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity;

import net.minecraft.world.level.Level;

public class EntityJoinWorldEvent extends EntityEvent {
    protected EntityJoinWorldEvent() {
    }

    public Level getWorld() {
        return null;
    }
}
