/*
 * Draws the vine as a stalk of six beams that climbs in steps to the vine's box height and sways
 * with its age. When the vine holds something, a seventh, thinner beam runs from the stalk's top
 * to the synced hold spot. The beams themselves are drawn by InfectedCarcassRenderer.beam, and
 * every beam here uses the same texture, overlay and light.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreVineEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Draws the wrapping vine. */
public final class VineRenderer extends EntityRenderer<CoreVineEntity> {
    public static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/wrapping_vine.png");

    public VineRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(CoreVineEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(CoreVineEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        // A stalk of beams rising to the vine's height, swaying with its age; it reaches on to
        // the spot where it holds a body.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);
        // Each beam's thickness is thick times (1.1 - 0.6 s), with thick being 35% of the box
        // width. The first beam (s = 1/6) gets the full thick and the top beam (s = 1) gets half
        // of it.
        float age = entity.tickCount + partialTick, h = entity.getBbHeight(), thick = entity.getBbWidth() * 0.35f;
        float px = 0, py = 0, pz = 0;
        for (int i = 1; i <= SEGMENTS; i++) {
            float s = (float) i / SEGMENTS;
            // The sway is scaled by s, so the bottom stays near the origin and the top moves most.
            // At i = 3, s = 0.5, so x = sin(age * 0.08 + 3) * 0.06.
            float x = Mth.sin(age * 0.08f + i) * 0.12f * s, z = Mth.cos(age * 0.07f + i * 1.3f) * 0.12f * s;
            InfectedCarcassRenderer.beam(pose, out, px, py, pz, x, h * s, z, thick * (1.1f - 0.6f * s),
                    InfectedCarcassRenderer.hash01(entity.getId(), i, 1), 0f, 0xFFFFFFFF, overlay, light);
            // Each end becomes the start of the next beam, so the segments join into one bent
            // stalk.
            px = x;
            py = h * s;
            pz = z;
        }
        if (entity.held() != null) {
            // Subtracting the interpolated position turns the world hold spot into an offset from
            // the pose origin, where the stalk starts.
            Vec3 spot = entity.syncedHoldSpot().subtract(entity.getPosition(partialTick));
            InfectedCarcassRenderer.beam(pose, out, px, py, pz, (float) spot.x, (float) spot.y, (float) spot.z,
                    thick * 0.5f, 0.5f, 0f, 0xFFFFFFFF, overlay, light);
        }
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    private static final int SEGMENTS = 6;
}
