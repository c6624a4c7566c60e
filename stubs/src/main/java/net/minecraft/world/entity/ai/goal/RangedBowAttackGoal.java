// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Monster;

public class RangedBowAttackGoal<T extends Monster> extends Goal {
    protected RangedBowAttackGoal() {
    }

    public RangedBowAttackGoal(T p0, double p1, int p2, float p3) {
    }
}
