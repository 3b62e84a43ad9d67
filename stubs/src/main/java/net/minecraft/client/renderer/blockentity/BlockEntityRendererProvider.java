// Stands in for the host's BlockEntityRendererProvider.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
}
