// Stands in for the host's LevelEvent.
package net.minecraft.world.level.block;

public class LevelEvent {
}
