// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;


public class LivingHurtEvent extends LivingEvent {
    protected LivingHurtEvent() {
    }

    public float getAmount() {
        return 0.0F;
    }

    public void setAmount(float p0) {
    }
}
