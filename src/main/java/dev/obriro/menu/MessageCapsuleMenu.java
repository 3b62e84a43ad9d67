package dev.obriro.menu;

import dev.obriro.registry.ModMenus;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** The menu a message capsule opens. */
public class MessageCapsuleMenu extends AbstractContainerMenu {

    public MessageCapsuleMenu(int containerId, Inventory inventory) {
        super(ModMenus.MESSAGE_CAPSULE, containerId);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // The capsule's menu holds no slots, so a shift-click has nothing to move.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Bound to no container: it stays open while its player lives.
        return player.isAlive();
    }
}
