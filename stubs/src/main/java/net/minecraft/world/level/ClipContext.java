// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    protected ClipContext() {
    }

    public ClipContext(Vec3 p0, Vec3 p1, ClipContext.Block p2, ClipContext.Fluid p3, Player p4) {
    }

    public enum Block {
        COLLIDER;
    }

    public enum Fluid {
        NONE;
    }
}
