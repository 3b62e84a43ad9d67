// Stands in for the host's BeaconRenderer.
package net.minecraft.client.renderer.blockentity;

public class BeaconRenderer {
}
