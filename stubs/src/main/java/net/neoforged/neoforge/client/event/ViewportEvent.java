// Stands in for the host's ViewportEvent.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
}
