// Stands in for the host's RenderLevelStageEvent.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
}
