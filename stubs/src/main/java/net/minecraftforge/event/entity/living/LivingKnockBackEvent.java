// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;


public class LivingKnockBackEvent extends LivingEvent {
    protected LivingKnockBackEvent() {
    }

    public float getStrength() {
        return 0.0F;
    }

    public void setStrength(float p0) {
    }
}
