// Stands in for the host's ServerChunkCache.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

// The chunk source of a server level. Every chunk of the stand-in world stays loaded, so the
// tickets that would keep chunks loaded are only kept in a list.
public class ServerChunkCache {
    private final ServerLevel level;
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        Ticket<T> ticket = new Ticket<>(type, pos, distance, value);
        if (!tickets.contains(ticket)) tickets.add(ticket);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket<>(type, pos, distance, value));
    }

    public List<Ticket<?>> tickets() {
        return Collections.unmodifiableList(tickets);
    }

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
