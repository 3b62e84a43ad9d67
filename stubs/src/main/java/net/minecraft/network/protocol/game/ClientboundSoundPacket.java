// Stands in for the host's ClientboundSoundPacket.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket {
}
