// Stands in for the host's RenderHandEvent.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent {
}
