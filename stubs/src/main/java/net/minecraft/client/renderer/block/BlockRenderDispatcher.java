// Stands in for the host's BlockRenderDispatcher.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** No block models are loaded here: a block is drawn as its full unit cube. */
public class BlockRenderDispatcher {
    private static final float[][][] FACES = {
            {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}, {0, -1, 0}},
            {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}},
            {{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}, {0, 0, -1}},
            {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}, {0, 0, 1}},
            {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {-1, 0, 0}},
            {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}, {1, 0, 0}}};

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  ModelData modelData, RenderType renderType) {
        // A null type falls back to entity cutout on the block atlas, and each face spans the
        // whole atlas in UV; NeoForge instead draws the baked model in its own render types.
        VertexConsumer out = buffers.getBuffer(renderType != null ? renderType
                : RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose last = pose.last();
        for (float[][] face : FACES) {
            float[] n = face[4];
            for (int i = 0; i < 4; i++) {
                float[] p = face[i];
                out.addVertex(last, p[0], p[1], p[2]).setColor(-1).setUv(i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0)
                        .setOverlay(overlay).setLight(light).setNormal(last, n[0], n[1], n[2]);
            }
        }
    }
}
