// Stands in for the host's EnchantmentHelper.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
