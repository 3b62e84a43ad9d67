// Stands in for the host's ServerPlayer.
package net.minecraft.server.level;

public class ServerPlayer {
}
