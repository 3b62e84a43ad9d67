// Stands in for the host's RenderLayerParent.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T0, T1> {
}
