// Stands in for the host's LevelReader.
package net.minecraft.world.level;

public class LevelReader {
}
