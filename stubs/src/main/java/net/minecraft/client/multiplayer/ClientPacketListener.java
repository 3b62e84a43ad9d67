// Stands in for the host's ClientPacketListener.
package net.minecraft.client.multiplayer;

/** The client's end of the connection to the server. */
public class ClientPacketListener {
}
