// Stands in for the host's MultiBufferSource.
package net.minecraft.client.renderer;

public class MultiBufferSource {
}
