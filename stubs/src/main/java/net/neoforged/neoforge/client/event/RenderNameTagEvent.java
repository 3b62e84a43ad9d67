// Stands in for the host's RenderNameTagEvent.
package net.neoforged.neoforge.client.event;

public class RenderNameTagEvent {
}
