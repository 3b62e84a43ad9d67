// Stands in for the host's Style.
package net.minecraft.network.chat;

public class Style {
}
