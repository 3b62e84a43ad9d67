// Stands in for the host's PacketListener.
package net.minecraft.network;

public interface PacketListener {
}
