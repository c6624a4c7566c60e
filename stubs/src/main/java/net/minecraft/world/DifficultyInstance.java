// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world;


/** How hard the game is at a place; the stand-in world has a single, normal difficulty. */
public class DifficultyInstance {
    /** Host-side: the difficulty of the stand-in world. */
    public DifficultyInstance() {
    }
}
