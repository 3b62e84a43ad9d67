// Stands in for the host's BlockItemStateProperties.
package net.minecraft.world.item.component;

public class BlockItemStateProperties {
}
