// Stands in for the host's ClickEvent.
package net.minecraft.network.chat;

public class ClickEvent {
}
