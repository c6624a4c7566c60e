// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;

public class PlayerInteractEvent extends PlayerEvent {
    protected PlayerInteractEvent() {
    }

    public static class EntityInteract extends PlayerInteractEvent {
        protected EntityInteract() {
        }

        public InteractionHand getHand() {
            return null;
        }

        public Entity getTarget() {
            return null;
        }

        public void setCancellationResult(InteractionResult p0) {
        }
    }
}
