// Stands in for the host's CalculatePlayerTurnEvent.
package net.neoforged.neoforge.client.event;

public class CalculatePlayerTurnEvent {
}
