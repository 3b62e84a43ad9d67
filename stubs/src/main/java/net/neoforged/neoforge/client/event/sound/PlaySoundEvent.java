// Stands in for the host's PlaySoundEvent.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
