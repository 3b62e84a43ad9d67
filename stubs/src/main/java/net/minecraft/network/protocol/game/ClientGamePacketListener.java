// Stands in for the host's ClientGamePacketListener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Only three handlers; the game declares many.
 */
public interface ClientGamePacketListener extends PacketListener {
    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleOpenBook(ClientboundOpenBookPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);
}
