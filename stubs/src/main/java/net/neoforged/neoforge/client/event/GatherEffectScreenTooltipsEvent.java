// Stands in for the host's GatherEffectScreenTooltipsEvent.
package net.neoforged.neoforge.client.event;

public class GatherEffectScreenTooltipsEvent {
}
