// Stands in for the host's Enchantment.
package net.minecraft.world.item.enchantment;

// An entry of the enchantment registry; the stand-in's enchantments carry no effects.
public final class Enchantment {
}
