// Stands in for the host's BrightnessCombiner.
package net.minecraft.client.renderer.blockentity;

public class BrightnessCombiner<T> {
}
