// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Something happened to an entity. */
public class EntityEvent extends Event {
    private final Entity entity;

    /** For a subclass that keeps its entity itself. */
    protected EntityEvent() {
        this(null);
    }

    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The player the event is about: the entity, when it is a player. */
    public Player getPlayer() {
        return entity instanceof Player player ? player : null;
    }

    /** The entity's size for a pose is worked out again (refreshDimensions); listeners may change the new size. */
    public static class Size extends EntityEvent {
        private EntityDimensions newSize;
        private float newEyeHeight;

        /**
         * Unlike Forge, which keeps pose, old size and old eye height for getters, this stub drops
         * them.
         */
        public Size(Entity entity, Pose pose, EntityDimensions oldSize, EntityDimensions newSize, float oldEyeHeight, float newEyeHeight) {
            super(entity);
            this.newSize = newSize;
            this.newEyeHeight = newEyeHeight;
        }

        public void setNewEyeHeight(float newEyeHeight) {
            this.newEyeHeight = newEyeHeight;
        }

        public void setNewSize(EntityDimensions newSize) {
            this.newSize = newSize;
        }

        /** Host-side: the size the entity takes. */
        public EntityDimensions getNewSize() {
            return newSize;
        }

        /** Host-side: the eye height the entity takes. */
        public float getNewEyeHeight() {
            return newEyeHeight;
        }
    }
}
