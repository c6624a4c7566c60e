// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.EntityEvent;

public class LivingEvent extends EntityEvent {
    protected LivingEvent() {
    }

    public DamageSource getSource() {
        return null;
    }

    public static class LivingJumpEvent extends LivingEvent {
        protected LivingJumpEvent() {
        }
    }

    public static class LivingUpdateEvent extends LivingEvent {
        protected LivingUpdateEvent() {
        }
    }
}
