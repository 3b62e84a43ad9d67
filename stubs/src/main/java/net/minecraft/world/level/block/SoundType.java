// Stands in for the host's SoundType.
package net.minecraft.world.level.block;

public class SoundType {
}
