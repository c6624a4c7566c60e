// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/** Swimming up in water; the stand-in world has no water, so it never starts. */
public class FloatGoal extends Goal {
    private final Mob mob;

    /**
     * No flags; Minecraft's takes JUMP.
     */
    public FloatGoal(Mob mob) {
        this.mob = mob;
    }
}
