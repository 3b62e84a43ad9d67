// Stands in for the host's TextureManager.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Textures by name; one is made on first request, as no image is loaded here. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, l -> new AbstractTexture());
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }
}
