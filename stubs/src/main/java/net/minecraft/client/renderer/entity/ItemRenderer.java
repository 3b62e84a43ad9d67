// Stands in for the host's ItemRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** No item models are loaded here: an item is drawn as a flat square, front and back, in its item texture. */
public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) return;
        // The display context, level and seed are ignored, and the texture path is built from the
        // item id rather than read from an item model.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "textures/item/" + id.getPath() + ".png");
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutout(texture));
        PoseStack.Pose last = pose.last();
        float[][] corners = {{-0.5f, -0.5f, 0, 1}, {0.5f, -0.5f, 1, 1}, {0.5f, 0.5f, 1, 0}, {-0.5f, 0.5f, 0, 0}};
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 4; i++) {
                float[] c = corners[side == 0 ? i : 3 - i];
                out.addVertex(last, c[0], c[1], 0.0f).setColor(-1).setUv(c[2], c[3]).setOverlay(overlay)
                        .setLight(light).setNormal(last, 0.0f, 0.0f, side == 0 ? 1.0f : -1.0f);
            }
        }
    }
}
