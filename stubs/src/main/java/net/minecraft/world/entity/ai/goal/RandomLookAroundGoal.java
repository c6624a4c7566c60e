// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/** Idle looking around; it never starts in the stand-in, so the mob keeps looking where it looks. */
public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    /**
     * No flags; Minecraft's takes MOVE and LOOK.
     */
    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
    }
}
