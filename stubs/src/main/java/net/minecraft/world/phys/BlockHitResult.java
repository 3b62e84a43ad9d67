// Stands in for the host's BlockHitResult.
package net.minecraft.world.phys;

public class BlockHitResult {
}
