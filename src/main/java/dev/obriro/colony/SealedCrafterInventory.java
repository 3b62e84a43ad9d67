/*
 * Holds crafted output in a container with one slot per recipe, where the slot index equals the
 * recipe index. craft adds one item to a slot when canCraft allows it, and takeOutput and
 * removeAll drain the slots. save writes each filled slot as an NBT entry tagged with its slot
 * number, and load reads such lists back. load also migrates lists from older layouts by moving
 * each stack into the slot of the recipe that makes it, and returns every stack that found no
 * place.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** One fixed output slot per recipe—never arbitrary item storage. */
public final class SealedCrafterInventory {
    /**
     * Number of the current save layout; load migrates any other value as an older one.
     */
    public static final int LAYOUT = 2;
    public record Recipe(Item output, long biomassTenths) {}

    private final List<Recipe> recipes;
    private final SimpleContainer slots;

    public SealedCrafterInventory(List<Recipe> recipes) {
        this.recipes = List.copyOf(recipes);
        // The container is sized from the passed list, so slot count equals recipe count.
        this.slots = new SimpleContainer(recipes.size());
    }

    public List<Recipe> recipes() { return recipes; }
    public int outputCount(int recipe) { return slots.getItem(recipe).getCount(); }
    public int outputCount(Item item) {
        int count = 0;
        for (int slot = 0; slot < slots.getContainerSize(); slot++) {
            if (slots.getItem(slot).is(item)) count += slots.getItem(slot).getCount();
        }
        return count;
    }

    public boolean canCraft(int recipe) {
        Recipe selected = recipes.get(recipe);
        ItemStack output = slots.getItem(recipe);
        // && binds tighter than ||, so an empty slot always allows crafting; a filled slot must
        // hold the recipe's item with no component changes and be below its max, e.g. 63 of 64
        // allows one more.
        return output.isEmpty() || output.is(selected.output())
                && output.isComponentsPatchEmpty()
                && output.getCount() < output.getMaxStackSize();
    }

    public boolean craft(int recipe) {
        if (!canCraft(recipe)) return false;
        ItemStack output = slots.getItem(recipe);
        // An empty slot gets a fresh stack of one; a filled slot has its held stack grown in
        // place.
        if (output.isEmpty()) slots.setItem(recipe, new ItemStack(recipes.get(recipe).output()));
        else output.grow(1);
        return true;
    }

    public List<ItemStack> outputs() {
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < slots.getContainerSize(); slot++) {
            // Copies are returned, so changing them leaves the slots untouched.
            if (!slots.getItem(slot).isEmpty()) result.add(slots.getItem(slot).copy());
        }
        return List.copyOf(result);
    }

    public ItemStack takeOutput(Item item, int requested) {
        if (requested <= 0) return ItemStack.EMPTY;
        for (int slot = 0; slot < slots.getContainerSize(); slot++) {
            // Only the first slot holding the item is drawn from, so less than requested may come
            // back.
            if (slots.getItem(slot).is(item)) return slots.removeItem(slot, requested);
        }
        return ItemStack.EMPTY;
    }

    public List<ItemStack> removeAll() {
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < slots.getContainerSize(); slot++) {
            // Every slot is emptied, and only the non-empty stacks are returned.
            ItemStack stack = slots.removeItemNoUpdate(slot);
            if (!stack.isEmpty()) result.add(stack);
        }
        return result;
    }

    public ListTag save(HolderLookup.Provider registries) {
        ListTag contents = new ListTag();
        for (int slot = 0; slot < slots.getContainerSize(); slot++) {
            ItemStack stack = slots.getItem(slot);
            if (!stack.isEmpty()) {
                // The cast relies on a non-empty stack saving as a compound tag, which then gets
                // the Slot key.
                CompoundTag entry = (CompoundTag) stack.save(registries);
                entry.putInt("Slot", slot);
                contents.add(entry);
            }
        }
        return contents;
    }

    public List<ItemStack> load(ListTag tag, HolderLookup.Provider registries) {
        return load(tag, registries, LAYOUT, recipes.size());
    }

    public List<ItemStack> load(ListTag tag, HolderLookup.Provider registries, int layout, int legacyRecipeCount) {
        // Slots are cleared first, so a load replaces the contents rather than merging into them.
        slots.clearContent();
        List<ItemStack> leftOver = new ArrayList<>();
        for (int index = 0; index < tag.size(); index++) {
            CompoundTag entry = tag.getCompound(index);
            // Entries without a Slot key are dropped and not returned as leftovers.
            if (!entry.contains("Slot")) continue;
            int slot = entry.getInt("Slot");
            ItemStack stack = ItemStack.parseOptional(registries, entry);
            if (stack.isEmpty()) continue;
            if (layout == LAYOUT) {
                // In the current layout, a slot number outside the recipe range or already filled
                // by an earlier entry sends the stack to leftOver.
                if (slot < 0 || slot >= slots.getContainerSize() || !slots.getItem(slot).isEmpty()) leftOver.add(stack);
                else slots.setItem(slot, stack);
                continue;
            }

            // Older layouts: move each saved output into the slot of the recipe that makes it.
            int recipe = slot >= 0 && slot < legacyRecipeCount ? recipeMaking(stack) : -1;
            if (recipe < 0) { leftOver.add(stack); continue; }
            ItemStack present = slots.getItem(recipe);
            if (present.isEmpty()) slots.setItem(recipe, stack);
            else if (ItemStack.isSameItemSameComponents(present, stack)
                    && present.getCount() + stack.getCount() <= present.getMaxStackSize()) {
                present.grow(stack.getCount());
            } else leftOver.add(stack);
        }
        return leftOver;
    }

    private int recipeMaking(ItemStack stack) {
        for (int index = 0; index < recipes.size(); index++) {
            // When several recipes make the same item, the first one wins.
            if (stack.is(recipes.get(index).output())) return index;
        }
        return -1;
    }
}
