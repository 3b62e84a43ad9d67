// Stands in for the host's RegisterParticleProvidersEvent.
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent {
}
