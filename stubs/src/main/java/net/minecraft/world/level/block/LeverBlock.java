// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block;


public class LeverBlock extends Block {
    /** Does not block movement. */
    protected LeverBlock() {
        super(false);
    }
}
