// Stands in for the host's Item.
package net.minecraft.world.item;

public class Item {
}
