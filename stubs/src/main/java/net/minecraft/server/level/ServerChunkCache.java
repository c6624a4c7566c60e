// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import java.util.ArrayList;
import java.util.List;

/** The chunks a server level keeps loaded. The flat world is always there, so tickets are only kept count of. */
public class ServerChunkCache {
    private final List<Ticket> tickets = new ArrayList<>();

    protected ServerChunkCache() {
    }

    /** Keeps the chunks around the position loaded until the same ticket is removed. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(new Ticket(type, pos, distance, value));
    }

    /** Removes a ticket added with the same arguments. */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket(type, pos, distance, value));
    }

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {
    }
}
