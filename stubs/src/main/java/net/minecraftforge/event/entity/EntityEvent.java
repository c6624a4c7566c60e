// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {
    protected EntityEvent() {
    }

    public Entity getEntity() {
        return null;
    }

    public Player getPlayer() {
        return null;
    }

    public static class Size extends EntityEvent {
        protected Size() {
        }

        public void setNewEyeHeight(float p0) {
        }

        public void setNewSize(EntityDimensions p0) {
        }
    }
}
