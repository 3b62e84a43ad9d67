// Stands in for the host's WrittenBookContent.
package net.minecraft.world.item.component;

public class WrittenBookContent {
}
