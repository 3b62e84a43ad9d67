// Stands in for the host's Enchantments.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
