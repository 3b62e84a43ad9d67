// Stands in for the host's RegisterCommandsEvent.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
