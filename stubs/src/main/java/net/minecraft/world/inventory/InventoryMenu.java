// Stands in for the host's InventoryMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own inventory screen: the hotbar (slots 0-8) and the main inventory (9-35). */
public class InventoryMenu extends AbstractContainerMenu {
    private static final int HOTBAR = 9;
    private static final int SLOTS = 36;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        for (int i = 0; i < SLOTS; i++) {
            addSlot(new Slot(inventory, i, 0, 0));
        }
    }

    // A shift-click moves a stack between the hotbar and the main inventory.
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < HOTBAR ? moveItemStackTo(stack, HOTBAR, SLOTS, false) : moveItemStackTo(stack, 0, HOTBAR, false);
        if (!moved) return ItemStack.EMPTY;
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
