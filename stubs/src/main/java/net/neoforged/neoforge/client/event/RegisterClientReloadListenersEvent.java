// Stands in for the host's RegisterClientReloadListenersEvent.
package net.neoforged.neoforge.client.event;

public class RegisterClientReloadListenersEvent {
}
