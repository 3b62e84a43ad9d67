// Stands in for the host's Material.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** A texture inside an atlas; it draws in the atlas's render type. */
public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public RenderType renderType(Function<ResourceLocation, RenderType> renderType) {
        return renderType.apply(atlasLocation);
    }

    public VertexConsumer buffer(MultiBufferSource buffers, Function<ResourceLocation, RenderType> renderType) {
        // Hands back the atlas buffer unchanged, while the game wraps it so that 0..1 UVs map into
        // this sprite's region.
        return buffers.getBuffer(renderType(renderType));
    }

    @Override
    public String toString() {
        return "Material{" + atlasLocation + ", " + texture + "}";
    }
}
