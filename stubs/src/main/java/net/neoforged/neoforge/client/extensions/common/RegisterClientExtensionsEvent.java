// Stands in for the host's RegisterClientExtensionsEvent.
package net.neoforged.neoforge.client.extensions.common;

public class RegisterClientExtensionsEvent {
}
