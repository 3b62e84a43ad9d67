// Stands in for the host's RenderLivingEvent.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
}
