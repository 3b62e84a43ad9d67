// Stands in for the host's EnchantmentHelper.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    // The highest level of the enchantment on anything the entity wears or holds.
    public static int getEnchantmentLevel(Holder<Enchantment> enchantment, LivingEntity entity) {
        int level = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            level = Math.max(level, getItemEnchantmentLevel(enchantment, entity.getItemBySlot(slot)));
        }
        return level;
    }

    // Enchantments here carry no effects, so nothing changes the block's experience.
    public static int processBlockExperience(ServerLevel level, ItemStack tool, int experience) {
        return experience;
    }
}
