// Stands in for the host's InputEvent.
package net.neoforged.neoforge.client.event;

public class InputEvent {
}
