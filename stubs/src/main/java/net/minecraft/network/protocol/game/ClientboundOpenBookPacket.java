// Stands in for the host's ClientboundOpenBookPacket.
package net.minecraft.network.protocol.game;

public class ClientboundOpenBookPacket {
}
