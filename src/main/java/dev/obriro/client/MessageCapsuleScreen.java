package dev.obriro.client;

import dev.obriro.menu.MessageCapsuleMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The screen of an opened message capsule. */
public final class MessageCapsuleScreen extends AbstractContainerScreen<MessageCapsuleMenu> {
    public MessageCapsuleScreen(MessageCapsuleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A plain panel behind the capsule's slots and the inventory.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF3A2E28);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xFF5C4A3F);
    }
}
