// Stands in for the host's ClientboundOpenScreenPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** The server opened a menu for the player: the client opens the screen registered for its type. */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title)
        implements Packet<ClientGamePacketListener> {
    public int getContainerId() {
        return containerId;
    }

    public MenuType<?> getType() {
        return type;
    }

    public Component getTitle() {
        return title;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleOpenScreen(this);
    }
}
