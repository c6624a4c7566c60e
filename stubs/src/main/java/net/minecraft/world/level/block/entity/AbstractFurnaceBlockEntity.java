// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block.entity;


public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    /** Ticks of fuel left (read and written by name through reflection). */
    private int litTime;
    /** Ticks spent on the item being cooked (read and written by name through reflection). */
    private int cookingProgress;

    protected AbstractFurnaceBlockEntity() {
    }

    /** While lit, burns one tick of fuel and cooks one tick further. */
    @Override
    public void tick() {
        // There is no recipe or item check, and progress never resets.
        if (litTime > 0) {
            litTime--;
            cookingProgress++;
        }
    }
}
