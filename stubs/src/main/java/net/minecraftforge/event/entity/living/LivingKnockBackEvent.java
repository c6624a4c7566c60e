// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** The entity is knocked back; listeners may change the strength, cancelling stops it. */
public class LivingKnockBackEvent extends LivingEvent {
    private float strength;

    /**
     * Forge keeps ratioX and ratioZ; this stub drops them.
     */
    public LivingKnockBackEvent(LivingEntity entity, float strength, double ratioX, double ratioZ) {
        super(entity);
        this.strength = strength;
    }

    public float getStrength() {
        return strength;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }
}
