// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    protected WaterAvoidingRandomStrollGoal() {
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob p0, double p1) {
    }

    public Mob f_25725_;
}
