// Stands in for the host's Container.
package net.minecraft.world;

public class Container {
}
