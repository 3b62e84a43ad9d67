// Stands in for the host's RegisterMenuScreensEvent.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent {
}
