// Stands in for the host's HoverEvent.
package net.minecraft.network.chat;

public class HoverEvent {
}
