// Stands in for the host's Items.
package net.minecraft.world.item;

public class Items {
}
