// Stands in for the host's RemotePlayer.
package net.minecraft.client.player;

public class RemotePlayer {
}
