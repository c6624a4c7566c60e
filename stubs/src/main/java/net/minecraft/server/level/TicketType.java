// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class TicketType<T> {
    protected TicketType() {
    }

    public static TicketType<ChunkPos> f_9445_;
}
