// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    protected ServerChunkCache() {
    }

    public <T> void m_8387_(TicketType<T> p0, ChunkPos p1, int p2, T p3) {
    }

    public <T> void m_8438_(TicketType<T> p0, ChunkPos p1, int p2, T p3) {
    }
}
