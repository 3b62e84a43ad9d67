// Stands in for the host's InteractionHand.
package net.minecraft.world;

public class InteractionHand {
}
