// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block;


public class PressurePlateBlock extends Block {
    /** Does not block movement. */
    protected PressurePlateBlock() {
        super(false);
    }
}
