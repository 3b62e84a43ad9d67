// Stands in for the host's ItemDisplayContext.
package net.minecraft.world.item;

public class ItemDisplayContext {
}
