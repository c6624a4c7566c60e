// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedAttackGoal extends Goal {
    protected RangedAttackGoal() {
    }

    public RangedAttackGoal(RangedAttackMob p0, double p1, int p2, float p3) {
    }
}
