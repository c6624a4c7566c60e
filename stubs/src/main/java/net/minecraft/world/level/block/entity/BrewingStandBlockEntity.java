// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block.entity;


public class BrewingStandBlockEntity extends BlockEntity {
    /** Ticks left of the brew (read and written by name through reflection). */
    private int brewTime;

    protected BrewingStandBlockEntity() {
    }

    /** While brewing, one tick closer to done. */
    @Override
    public void tick() {
        // Counts down with no ingredient check.
        if (brewTime > 0) {
            brewTime--;
        }
    }
}
