// Stands in for the host's LocalPlayer.
package net.minecraft.client.player;

public class LocalPlayer {
}
