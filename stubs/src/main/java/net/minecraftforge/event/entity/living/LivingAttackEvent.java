// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;


public class LivingAttackEvent extends LivingEvent {
    protected LivingAttackEvent() {
    }
}
