// Stands in for the host's EmptyBlockGetter.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
