// Stands in for the host's EnumProperty.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T> {
}
