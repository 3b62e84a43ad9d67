// Stands in for the host's ChestType.
package net.minecraft.world.level.block.state.properties;

public class ChestType {
}
