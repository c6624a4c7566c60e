// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** The entity is about to be hurt; cancelling spares it. */
public class LivingAttackEvent extends LivingEvent {
    /**
     * Forge keeps the amount; this stub drops it.
     */
    public LivingAttackEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity, source);
    }
}
