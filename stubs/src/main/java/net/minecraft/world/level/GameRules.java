// Stands in for the host's GameRules.
package net.minecraft.world.level;

public class GameRules {
}
