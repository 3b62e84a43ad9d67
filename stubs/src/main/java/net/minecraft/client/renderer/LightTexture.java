// Stands in for the host's LightTexture.
package net.minecraft.client.renderer;

public class LightTexture {
}
