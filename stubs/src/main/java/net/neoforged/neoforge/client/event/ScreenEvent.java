// Stands in for the host's ScreenEvent.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
}
