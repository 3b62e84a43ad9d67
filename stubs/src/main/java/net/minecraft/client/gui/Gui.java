// Stands in for the host's Gui.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The in-game HUD: keeps the action-bar message and how high the status bars reach. */
public class Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;
    private Component overlayMessage;
    private boolean animateOverlayMessageColor;

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.animateOverlayMessageColor = animateColor;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }
}
