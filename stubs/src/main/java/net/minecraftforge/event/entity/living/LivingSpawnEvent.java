// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;

/** About a mob's spawning. */
public class LivingSpawnEvent extends LivingEvent {
    public LivingSpawnEvent(Mob mob) {
        super(mob);
    }

    /** Asked when a mob could despawn; the result DENY keeps it. */
    public static class AllowDespawn extends LivingSpawnEvent {
        public AllowDespawn(Mob mob) {
            super(mob);
        }
    }
}
