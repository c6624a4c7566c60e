// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    protected PlayerEvent() {
    }

    public static class BreakSpeed extends PlayerEvent {
        protected BreakSpeed() {
        }

        public float getNewSpeed() {
            return 0.0F;
        }

        public void setNewSpeed(float p0) {
        }
    }

    public static class ItemCraftedEvent extends PlayerEvent {
        protected ItemCraftedEvent() {
        }
    }

    public static class ItemSmeltedEvent extends PlayerEvent {
        protected ItemSmeltedEvent() {
        }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        protected PlayerChangedDimensionEvent() {
        }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        protected PlayerLoggedInEvent() {
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        protected PlayerLoggedOutEvent() {
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        protected PlayerRespawnEvent() {
        }
    }
}
