// Stands in for the host's PacketDistributor.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
