// Stands in for the host's Screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sizes the screen, then lays it out. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void tick() {
    }

    /**
     * Does nothing here, where the game's Screen closes itself through the client.
     */
    public void onClose() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
