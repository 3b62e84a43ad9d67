// Stands in for the host's RegisterEvent.
package net.neoforged.neoforge.registries;

public class RegisterEvent {
}
