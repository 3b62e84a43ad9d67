// Stands in for the host's ItemInHandLayer.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<T0, T1> {
}
