// Stands in for the host's BowItem.
package net.minecraft.world.item;

public class BowItem {
}
