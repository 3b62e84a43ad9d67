// Stands in for the host's BeaconRenderer.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class BeaconRenderer {
    public static final ResourceLocation BEAM_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");

    /**
     * A square beam column from yOffset up by height, centred in the block: four inner faces in the
     * opaque beam type and four glow faces, wider and translucent, around them.
     */
    public static void renderBeaconBeam(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                                        float partialTick, float textureScale, long gameTime, int yOffset, int height,
                                        int color, float beamRadius, float glowRadius) {
        int top = yOffset + height;
        float time = Math.floorMod(gameTime, 40) + partialTick;
        float v0 = -time * 0.2f * textureScale;
        float v1 = height * textureScale * (0.5f / beamRadius) + v0;
        pose.pushPose();
        // Unlike the real renderer, the columns are not turned about the vertical axis as time
        // passes, and each vertex gets an upward normal instead of its face's.
        pose.translate(0.5, 0.0, 0.5);
        column(pose.last(), buffers.getBuffer(RenderType.beaconBeam(texture, false)), color, yOffset, top, beamRadius, v0, v1);
        column(pose.last(), buffers.getBuffer(RenderType.beaconBeam(texture, true)), color & 0x00FFFFFF | 0x20000000,
                yOffset, top, glowRadius, v0, v1);
        pose.popPose();
    }

    private static void column(PoseStack.Pose pose, VertexConsumer out, int color, int bottom, int top, float r,
                               float v0, float v1) {
        float[][] sides = {{-r, -r, r, -r}, {r, -r, r, r}, {r, r, -r, r}, {-r, r, -r, -r}};
        for (float[] s : sides) {
            out.addVertex(pose, s[0], top, s[1]).setColor(color).setUv(1, v1).setOverlay(0).setLight(15728880).setNormal(pose, 0, 1, 0);
            out.addVertex(pose, s[0], bottom, s[1]).setColor(color).setUv(1, v0).setOverlay(0).setLight(15728880).setNormal(pose, 0, 1, 0);
            out.addVertex(pose, s[2], bottom, s[3]).setColor(color).setUv(0, v0).setOverlay(0).setLight(15728880).setNormal(pose, 0, 1, 0);
            out.addVertex(pose, s[2], top, s[3]).setColor(color).setUv(0, v1).setOverlay(0).setLight(15728880).setNormal(pose, 0, 1, 0);
        }
    }
}
