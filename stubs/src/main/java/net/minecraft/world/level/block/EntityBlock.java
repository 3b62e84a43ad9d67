// Stands in for the host's EntityBlock.
package net.minecraft.world.level.block;

public class EntityBlock {
}
