// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;

public class Hoglin extends Animal implements Enemy {
    protected Hoglin() {
    }
}
