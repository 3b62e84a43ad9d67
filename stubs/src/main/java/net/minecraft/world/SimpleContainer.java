// Stands in for the host's SimpleContainer.
package net.minecraft.world;

public class SimpleContainer {
}
