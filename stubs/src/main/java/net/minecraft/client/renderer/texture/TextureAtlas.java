// Stands in for the host's TextureAtlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
