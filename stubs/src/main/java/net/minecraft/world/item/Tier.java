// Stands in for the host's Tier.
package net.minecraft.world.item;

public class Tier {
}
