// Stands in for the host's ClientTickEvent.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
}
