// Stands in for the host's DataComponents.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data",
            CustomData::copyTag, (tag, registries) -> CustomData.of((CompoundTag) tag));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = integer("minecraft:max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = integer("minecraft:max_damage");
    public static final DataComponentType<Integer> DAMAGE = integer("minecraft:damage");
    /**
     * Built without a writer and reader, so isTransient() is true and the value is not saved with
     * its stack; the game saves item name, food, written book content and lodestone tracker.
     */
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>("minecraft:item_name");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("minecraft:enchantments",
            ItemEnchantments::save, ItemEnchantments::load);
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("minecraft:food");
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = new DataComponentType<>("minecraft:written_book_content");
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = new DataComponentType<>("minecraft:lodestone_tracker");
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = new DataComponentType<>("minecraft:block_state",
            DataComponents::saveBlockState, (tag, registries) -> loadBlockState((CompoundTag) tag));

    private static Tag saveBlockState(BlockItemStateProperties state) {
        CompoundTag tag = new CompoundTag();
        state.properties().forEach(tag::putString);
        return tag;
    }

    private static BlockItemStateProperties loadBlockState(CompoundTag tag) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String name : tag.getAllKeys()) {
            properties.put(name, tag.getString(name));
        }
        return new BlockItemStateProperties(properties);
    }

    /**
     * Any stored number is read back as is, without the range checks the game's codecs apply, such
     * as 1 to 99 for the maximum stack size.
     */
    private static DataComponentType<Integer> integer(String name) {
        return new DataComponentType<>(name, IntTag::valueOf, (tag, registries) -> ((NumericTag) tag).getAsInt());
    }
}
