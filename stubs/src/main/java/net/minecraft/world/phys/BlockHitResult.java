// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos pos;
    private final boolean miss;

    /** Host-side: where a ray met a block (or, for a miss, where it ended), the face and the block. */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean miss) {
        this.location = location;
        this.direction = direction;
        this.pos = pos;
        this.miss = miss;
    }

    public BlockPos m_82425_() {
        return pos;
    }

    public Direction m_82434_() {
        return direction;
    }

    @Override
    public String toString() {
        return (miss ? "miss at " : "hit at ") + location + " " + pos + " " + direction;
    }
}
