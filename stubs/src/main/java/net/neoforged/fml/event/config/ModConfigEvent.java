// Stands in for the host's ModConfigEvent.
package net.neoforged.fml.event.config;

public class ModConfigEvent {
}
