// Stands in for the host's GameEvent.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
