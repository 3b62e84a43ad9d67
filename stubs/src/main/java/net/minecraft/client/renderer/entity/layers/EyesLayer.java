// Stands in for the host's EyesLayer.
package net.minecraft.client.renderer.entity.layers;

public class EyesLayer<T0, T1> {
}
