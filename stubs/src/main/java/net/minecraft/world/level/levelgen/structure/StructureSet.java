// Stands in for the host's StructureSet.
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
