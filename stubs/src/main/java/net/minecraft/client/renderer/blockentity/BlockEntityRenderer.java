// Stands in for the host's BlockEntityRenderer.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T> {
}
