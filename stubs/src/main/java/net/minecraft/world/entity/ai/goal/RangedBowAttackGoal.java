// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Monster;

/** Bow attacks on the target; the stand-in has no projectiles, so it keeps its settings and never starts. */
public class RangedBowAttackGoal<T extends Monster> extends Goal {
    private final T mob;
    private final double speedModifier;
    private final int attackInterval;
    private final float attackRadius;

    /**
     * Sets no flags, unlike Minecraft's MOVE and LOOK.
     */
    public RangedBowAttackGoal(T mob, double speedModifier, int attackInterval, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackInterval = attackInterval;
        this.attackRadius = attackRadius;
    }
}
