// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Player entity) {
        // Only the two ends are kept here; Minecraft also uses the block, fluid and entity
        // settings.
        this.from = from;
        this.to = to;
    }

    /** Host-side: where the ray starts. */
    public Vec3 getFrom() {
        return from;
    }

    /** Host-side: where the ray ends. */
    public Vec3 getTo() {
        return to;
    }

    public enum Block {
        COLLIDER;
    }

    public enum Fluid {
        NONE;
    }
}
