// Stands in for the host's Item.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import javax.annotation.Nullable;

public class Item {
    // Filled by each BlockItem as it is built.
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final DataComponentMap components;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
    }

    public static Item byBlock(Block block) {
        // Reading Items.AIR first makes sure the host's own block items exist.
        Item air = Items.AIR;
        return BY_BLOCK.getOrDefault(block, air);
    }

    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        // Throws until the item is registered; the host's item gets its holder when it is
        // constructed.
        return BuiltInRegistries.ITEM.getResourceKey(this)
                .flatMap(BuiltInRegistries.ITEM::getHolder)
                .orElseThrow(() -> new IllegalStateException("Item not registered: " + this));
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    // Plain items are no tool for any block.
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Ignores the stack's tool component, which the host's version consults.
        return false;
    }

    // Plain items dig at hand speed.
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always passes; the host's version starts eating when food is present and the player can
        // eat.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    // How many ticks a use of this item lasts; 0 for items that are not used over time.
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        // Zero even for food; the host returns the food's eating ticks.
        return 0;
    }

    // Called when a use over time runs its full length; returns what the hand holds afterwards.
    public ItemStack finishUsingItem(ItemStack stack, Level level, net.minecraft.world.entity.LivingEntity entity) {
        // The host's version feeds the entity when the stack has food.
        return stack;
    }

    public void onCraftedBy(ItemStack stack, Level level, Player player) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    // "item.<namespace>.<path>" from the registry id.
    public String getDescriptionId() {
        return BuiltInRegistries.ITEM.getResourceKey(this)
                .map(key -> "item." + key.location().getNamespace() + "." + key.location().getPath().replace('/', '.'))
                .orElse("item.unregistered");
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getResourceKey(this).map(key -> key.location()).orElse(null));
    }

    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();

        public Properties() {
            // The host also defaults rarity, lore, enchantments, repair cost and attribute
            // modifiers.
            components.set(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        DataComponentMap buildComponents() {
            return components.build();
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        @Nullable
        HolderLookup.Provider registries();
    }
}
