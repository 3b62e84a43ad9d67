// Stands in for the host's ComponentUtils.
package net.minecraft.network.chat;

public class ComponentUtils {
}
