// Stands in for the host's RenderFrameEvent.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
}
