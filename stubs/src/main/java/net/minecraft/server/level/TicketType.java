// Stands in for the host's TicketType.
package net.minecraft.server.level;

public class TicketType<T> {
}
