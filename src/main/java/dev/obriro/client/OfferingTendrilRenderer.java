/*
 * Draws a tapered tube along a quadratic curve from the entity's position toward its hands point,
 * arched upward and swaying sideways, then an item at the tendril's end or at the hands. render
 * samples the spine relative to the entity position, builds a ring of corners and unit outward
 * normals around each spine point, and passes both arrays to tube twice: once as lit skin, once as
 * a full-bright glow pass. The spine stops at curve parameter reach, so how far the tube extends
 * toward the hands follows reach.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.entity.OfferingTendrilEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The offering tendril: a tapered tube along an arched curve from its base toward the hands, with a
 * glow layer over it, carrying the offered item.
 */
public final class OfferingTendrilRenderer extends EntityRenderer<OfferingTendrilEntity> {
    /**
     * RINGS+1 spine points give RINGS bands of SIDES quads each, so 20 × 6 = 120 quads per pass.
     */
    private static final int RINGS = 20;
    private static final int SIDES = 6;
    private static final double BASE_RADIUS = 0.085D;
    private static final double TIP_RADIUS = 0.03D;

    public OfferingTendrilRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(OfferingTendrilEntity entity) {
        return WormRenderer.TEXTURE;
    }

    @Override
    public void render(OfferingTendrilEntity tendril, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Age stops at 32 ticks, so reach and the sway phase stop changing after that.
        float age = Math.min(32.0F, tendril.age() + partialTick);
        float reach = OfferingTendrilEntity.reach(age);
        Vec3 base = tendril.getPosition(partialTick);
        Vec3 hands = tendril.hands(partialTick);
        Vec3 way = hands.subtract(base);

        // Control point above the midpoint arches the spine upward.
        Vec3 control = base.add(way.scale(0.5D)).add(0.0D, 0.5D + way.length() / 3.0D, 0.0D);
        // A sideways direction at right angles, so the body writhes like a live worm.
        Vec3 side = way.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // A vertical or zero-length path makes the cross product vanish, so a fixed x axis
        // replaces it rather than normalising a zero vector.
        side = side.lengthSqr() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.normalize();

        Vec3[] spine = new Vec3[RINGS + 1];
        for (int k = 0; k <= RINGS; k++) {
            // Points run from t = 0 to t = reach; with reach 0.5, ring 10 sits at t = 0.25. They
            // are stored relative to base because the pose is already at the entity's position.
            double t = reach * k / RINGS;
            // sin(πt) is zero at t = 0 and t = 1, so the sway leaves the curve's ends in place and
            // peaks mid-way at 0.06 blocks.
            double writhe = 0.06D * Math.sin(Math.PI * t) * Math.sin(age * 0.5D + k * 0.7D);
            spine[k] = bezier(base, control, hands, t).add(side.scale(writhe)).subtract(base);
        }

        // The spine is built even when no tube is drawn, because the item placement reads its last
        // point.
        if (reach > 0.02F) {
            Vec3[][] corners = new Vec3[RINGS + 1][SIDES];
            Vec3[][] normals = new Vec3[RINGS + 1][SIDES];
            // Fallback used when two neighbouring spine points coincide, so every ring still gets
            // a direction.
            Vec3 lastForward = way.lengthSqr() < 1.0e-6D ? new Vec3(0.0D, 1.0D, 0.0D) : way.normalize();
            for (int k = 0; k <= RINGS; k++) {
                // Central difference of neighbouring points, one-sided at the first and last ring
                // because the indices are clamped.
                Vec3 forward = spine[Math.min(k + 1, RINGS)].subtract(spine[Math.max(k - 1, 0)]);
                forward = forward.lengthSqr() < 1.0e-8D ? lastForward : forward.normalize();
                lastForward = forward;

                // A near-vertical forward would make its cross product with straight up tiny, so
                // the x axis is used as reference; across and top then form an orthonormal ring
                // frame.
                Vec3 up = Math.abs(forward.y) > 0.98D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
                Vec3 across = forward.cross(up).normalize();
                Vec3 top = across.cross(forward).normalize();
                // Radius tapers linearly from 0.085 to 0.03, and the last ring shrinks further to
                // 0.012 to close the tip.
                double radius = Mth.lerp(k / (double) RINGS, BASE_RADIUS, TIP_RADIUS)
                        * (k == RINGS ? 0.4D : 1.0D);

                for (int j = 0; j < SIDES; j++) {
                    double angle = Math.PI * 2.0D * j / SIDES;
                    Vec3 out = across.scale(Math.cos(angle)).add(top.scale(Math.sin(angle)));
                    normals[k][j] = out;
                    corners[k][j] = spine[k].add(out.scale(radius));
                }
            }
            // Both passes share the same corners; the glow pass ignores world light and uses a
            // half-grey tint.
            tube(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(WormRenderer.TEXTURE)),
                    corners, normals, light, 0xFFFFFFFF);
            // Glow layer over the skin.
            tube(pose.last(), buffers.getBuffer(RenderType.eyes(WormRenderer.GLOW)),
                    corners, normals, LightTexture.FULL_BRIGHT,
                    FastColor.ARGB32.colorFromFloat(1.0F, 0.5F, 0.5F, 0.5F));
        }

        ItemStack food = tendril.food();
        if (!food.isEmpty()) {
            // At the tendril tip once taken; at the hands before.
            Vec3 at = tendril.taken() ? spine[RINGS] : hands.subtract(base);
            pose.pushPose();
            // Both positions are relative to base; the item is lowered by 0.12, scaled to 0.6, and
            // drawn as a single item.
            pose.translate(at.x, at.y - 0.12D, at.z);
            pose.scale(0.6F, 0.6F, 0.6F);
            Minecraft.getInstance().getItemRenderer()
                    .renderStatic(food.copyWithCount(1), ItemDisplayContext.GROUND,
                            light, OverlayTexture.NO_OVERLAY, pose, buffers,
                            tendril.level(), tendril.getId());
            pose.popPose();
        }
        super.render(tendril, yaw, partialTick, pose, buffers, light);
    }

    /** Point on a quadratic bezier — the tendril spine. */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
        // t = 0 returns a and t = 1 returns c, while b only bends the curve toward itself.
        double u = 1.0D - t;
        return a.scale(u * u).add(b.scale(2.0D * u * t)).add(c.scale(t * t));
    }

    private static void tube(PoseStack.Pose pose, VertexConsumer out, Vec3[][] corners, Vec3[][] normals,
                             int light, int color) {
        for (int k = 0; k < RINGS; k++) {
            // Texture u repeats every three rings; ring 4 spans 1/3 to 2/3.
            float u0 = (k % 3) / 3.0F;
            float u1 = ((k % 3) + 1) / 3.0F;
            for (int j = 0; j < SIDES; j++) {
                // n wraps to 0 after the last side, closing the tube.
                int n = (j + 1) % SIDES;
                float v0 = j / (float) SIDES;
                float v1 = (j + 1) / (float) SIDES;
                // Corners go ring k forward then ring k+1 backward, forming one closed quad per
                // side.
                vertex(pose, out, corners[k][j], u0, v0, color, light, normals[k][j]);
                vertex(pose, out, corners[k][n], u0, v1, color, light, normals[k][n]);
                vertex(pose, out, corners[k + 1][n], u1, v1, color, light, normals[k + 1][n]);
                vertex(pose, out, corners[k + 1][j], u1, v0, color, light, normals[k + 1][j]);
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer out, Vec3 at, float u, float v,
                               int color, int light, Vec3 normal) {
        out.addVertex(pose, (float) at.x, (float) at.y, (float) at.z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
