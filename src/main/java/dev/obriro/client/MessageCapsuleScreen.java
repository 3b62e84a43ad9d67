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
        throw new UnsupportedOperationException("not written yet");
    }
}
