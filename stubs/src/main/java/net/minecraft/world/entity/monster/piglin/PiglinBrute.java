// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.monster.Monster;

public class PiglinBrute extends Monster {
    protected PiglinBrute() {
    }
}
