// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.PathfinderMob;

public class Shulker extends PathfinderMob implements Enemy {
    protected Shulker() {
    }
}
