// Stands in for the host's ClientboundOpenBookPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ClientboundOpenBookPacket(InteractionHand hand) implements Packet<ClientGamePacketListener> {
    public InteractionHand getHand() {
        return hand;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleOpenBook(this);
    }
}
