// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.monster;


public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton() {
    }
}
