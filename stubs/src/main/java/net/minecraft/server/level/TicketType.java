// Stands in for the host's TicketType.
package net.minecraft.server.level;

import java.util.Comparator;

// A kind of chunk ticket: its name and how two tickets of the kind are told apart.
public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    // A ticket of this kind lapses after timeout ticks; 0 keeps it until it is removed.
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int timeout) {
        return new TicketType<>(name, comparator, timeout);
    }

    public long timeout() {
        return timeout;
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    @Override
    public String toString() {
        return name;
    }
}
