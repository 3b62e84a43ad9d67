// Stands in for the host's LevelRenderer.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
