// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingChangeTargetEvent extends LivingEvent {
    protected LivingChangeTargetEvent() {
    }

    public LivingEntity getNewTarget() {
        return null;
    }
}
