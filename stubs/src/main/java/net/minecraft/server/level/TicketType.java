// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** Why a chunk is kept loaded. */
public class TicketType<T> {
    public static final TicketType<ChunkPos> f_9445_ = new TicketType<>("forced");

    private final String name;

    protected TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
