// Stands in for the host's SimpleContainer.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(ItemStack.EMPTY);
        }
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) {
            items.set(i, stacks[i]);
        }
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= size || items.get(slot).isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = items.get(slot).split(amount);
        if (items.get(slot).isEmpty()) {
            items.set(slot, ItemStack.EMPTY);
        }
        setChanged();
        return taken;
    }

    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack rest = stack.copy();
        moveToOccupiedSlotsWithSameType(rest);
        if (rest.isEmpty()) {
            return ItemStack.EMPTY;
        }
        moveToEmptySlots(rest);
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack present : items) {
            if (present.isEmpty() || ItemStack.isSameItemSameComponents(present, stack)
                    && present.getCount() < present.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Going through getItem makes a slot outside the container give EMPTY in this stub. The
        // game's SimpleContainer reads its list directly there and throws.
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /**
     * Does nothing in this stub. The game's SimpleContainer calls each listener registered through
     * addListener here, and this stub keeps no listeners.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < size; i++) {
            items.set(i, ItemStack.EMPTY);
        }
        setChanged();
    }

    private void moveToEmptySlots(ItemStack rest) {
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                setItem(i, rest.split(getMaxStackSize(rest)));
            }
        }
    }

    private void moveToOccupiedSlotsWithSameType(ItemStack rest) {
        for (int i = 0; i < size; i++) {
            ItemStack present = items.get(i);
            if (ItemStack.isSameItemSameComponents(present, rest)) {
                int room = Math.min(getMaxStackSize(present), present.getMaxStackSize()) - present.getCount();
                int moved = Math.min(rest.getCount(), room);
                if (moved > 0) {
                    present.grow(moved);
                    rest.shrink(moved);
                    setChanged();
                }
                if (rest.isEmpty()) {
                    return;
                }
            }
        }
    }

    @Override
    public String toString() {
        return items.stream().filter(stack -> !stack.isEmpty()).toList().toString();
    }
}
