// Stands in for the host's RegisterColorHandlersEvent.
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
}
