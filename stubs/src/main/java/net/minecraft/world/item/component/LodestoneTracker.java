// Stands in for the host's LodestoneTracker.
package net.minecraft.world.item.component;

public class LodestoneTracker {
}
