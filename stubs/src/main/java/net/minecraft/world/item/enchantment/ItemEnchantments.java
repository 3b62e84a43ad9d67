// Stands in for the host's ItemEnchantments.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    public int size() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    // Saved as enchantment id -> level; ids the registries do not know are dropped on load.
    public Tag save() {
        CompoundTag tag = new CompoundTag();
        levels.forEach((enchantment, level) -> tag.putInt(enchantment.getRegisteredName(), level));
        return tag;
    }

    public static ItemEnchantments load(Tag saved, HolderLookup.Provider registries) {
        CompoundTag tag = (CompoundTag) saved;
        Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
        var lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
        for (String id : tag.getAllKeys()) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location != null) {
                lookup.get(ResourceKey.create(Registries.ENCHANTMENT, location))
                        .ifPresent(holder -> levels.put(holder, tag.getInt(id)));
            }
        }
        return new ItemEnchantments(levels);
    }

    @Override
    public boolean equals(Object other) {
        // Only the levels are compared, since this stub has no tooltip-visibility flag; the game's
        // ItemEnchantments has that flag and compares it too.
        return this == other || other instanceof ItemEnchantments enchantments && levels.equals(enchantments.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new LinkedHashMap<>(from.levels);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                levels.remove(enchantment);
            } else {
                // Any positive level is kept as given here, while the game's Mutable.set caps a
                // level at 255.
                levels.put(enchantment, level);
            }
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(levels);
        }
    }
}
