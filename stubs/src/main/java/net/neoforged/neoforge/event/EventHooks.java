// Stands in for the host's EventHooks.
package net.neoforged.neoforge.event;

public class EventHooks {
}
