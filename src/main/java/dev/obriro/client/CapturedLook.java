package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.colony.ColonyCarry;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * <p>Poses a captured body while it rides its carrier: lying flat behind a worker
 * that drags it, with the rope drawn to the worker's hand, or slung across the
 * carrier otherwise. Also draws the bands wrapped round captured bodies.</p>
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class CapturedLook {

    /** Head pitch of a carried body. */
    static final float HEAD_DROOP = 55f;
    /** Head yaw offset of a dragged body. */
    static final float HEAD_LOLL = 40f;
    /** Heights, as fractions of the body, at which the bands are drawn. */
    static final float[] BAND_AT = { 0.28f, 0.50f, 0.72f };
    /** Band thickness in model units. */
    static final float BAND_THICKNESS = 0.09f;
    /** Glow strength of the bands. */
    static final float BAND_GLOW = 0.45f;

    /** Unlit render type for the bands' glow. */
    private static final RenderType GLOW_TYPE = RenderType.eyes(InfectedCarcassRenderer.GLOW);

    /**
     * The body's pitch and head yaw, held between the Pre and Post of the same render.
     */
    private static final WeakHashMap<LivingEntity, float[]> HELD =
            new WeakHashMap<>();

    private CapturedLook() {}

    /**
     * Runs last, so no later Pre listener can cancel the render after the pose is pushed and the
     * rotations are changed. If the render were cancelled, the matching Post would never pop and
     * restore.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity body = event.getEntity();
        // Only a captured body riding a living entity is posed. Otherwise nothing is pushed or
        // stored, so post finds no entry and skips its pop.
        if (!ColonyCarry.captured(body)
                || !(body.getVehicle() instanceof LivingEntity zombie)) {
            return;
        }
        float partial = event.getPartialTick();
        // The carrier's body yaw interpolated to this frame, so the pose turns smoothly between
        // ticks.
        float bodyYaw = Mth.rotLerp(partial, zombie.yBodyRotO, zombie.yBodyRot);
        float spin = Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        if (dragged(body)) {
            // Lying behind the worker, along the drag's yaw when there is one.
            ColonyCarry.Drag drag = drag(body, zombie);
            // Without a drag of this body, the body lies along the carrier's own yaw.
            float yaw = drag != null ? drag.yaw(partial) : bodyYaw;
            // Converts an entity yaw into a model rotation the same way the living renderer does.
            pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
            // Lifts by half the width so that, once tipped flat, the body rests on the ground
            // instead of sinking into it.
            pose.translate(0f, body.getBbWidth() * 0.5f, 0f);
            // Tip over to lie flat.
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            // After the tip, this moves along the body's own length, so the body's middle sits
            // over the riding point rather than its feet.
            pose.translate(0f, -body.getBbHeight() * 0.5f, 0f);
        } else {
            // Turned 90 degrees from the carrier so the body lies across it, and tipped the
            // opposite way from a dragged body.
            pose.mulPose(Axis.YP.rotationDegrees(180f - (bodyYaw + 90f)));
            // Raise by half the width so the tipped body rests on the carrier.
            pose.translate(0f, body.getBbWidth() * 0.5f, 0f);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.translate(0f, -body.getBbHeight() * 0.5f, 0f);
        }
        // Undo the renderer's own yaw: the pose is absolute, not added to it.
        pose.mulPose(Axis.YP.rotationDegrees(-(180f - spin)));

        // Must be saved before the writes below. Post puts these four values back so the changed
        // head pose never outlasts this render.
        HELD.put(body, new float[] { body.getXRot(), body.xRotO,
                body.yHeadRot, body.yHeadRotO });
        if (dragged(body)) {
            // Old and current values are set alike, so interpolation between them gives a steady
            // pose with no wobble.
            body.setXRot(0f);
            body.xRotO = 0f;
            body.yHeadRot = body.yBodyRot + HEAD_LOLL;
            body.yHeadRotO = body.yBodyRotO + HEAD_LOLL;
        } else {
            body.setXRot(HEAD_DROOP);
            body.xRotO = HEAD_DROOP;
            body.yHeadRot = body.yBodyRot;
            body.yHeadRotO = body.yBodyRotO;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void post(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity body = event.getEntity();
        // Removing the entry means it never outlives one frame. A null entry means pre returned
        // early and pushed nothing, so pop is skipped to keep pushes and pops paired.
        float[] held = HELD.remove(body);
        if (held == null) {
            return;
        }
        body.setXRot(held[0]);
        body.xRotO = held[1];
        body.yHeadRot = held[2];
        body.yHeadRotO = held[3];
        // The rope is drawn after the pop, in the renderer's own frame, not in the tipped body
        // pose.
        event.getPoseStack().popPose();
        if (dragged(body) && body.getVehicle() instanceof LivingEntity zombie
                && !body.isInvisible()) {
            rope(body, zombie, event.getPartialTick(),
                    event.getPoseStack(), event.getMultiBufferSource());
        }
    }

    /** Whether the body is dragged by a worker rather than carried. */
    static boolean dragged(LivingEntity mob) {
        // Any living vehicle that is not a worker counts as carrying, not dragging.
        return mob.getVehicle() instanceof CoreWorkerEntity;
    }

    /** The worker's drag, if it is of this body. */
    static ColonyCarry.Drag drag(LivingEntity body, LivingEntity zombie) {
        if (zombie instanceof CoreWorkerEntity infection) {
            ColonyCarry.Drag drag = infection.obriRo$drag();
            // A worker may be dragging another body. Its drag is used only when it follows this
            // one. On null, callers fall back to the carrier's body yaw.
            if (drag != null && drag.follows(body)) {
                return drag;
            }
        }
        return null;
    }

    /**
     * Where an entity was last drawn, to the frame.
     */
    private static Vec3 drawnAt(Entity entity, float partial) {
        return new Vec3(
                Mth.lerp(partial, entity.xOld, entity.getX()),
                Mth.lerp(partial, entity.yOld, entity.getY()),
                Mth.lerp(partial, entity.zOld, entity.getZ()));
    }

    /**
     * Draws the rope from the worker's hand to the dragged body's ankles.
     */
    private static void rope(LivingEntity body, LivingEntity zombie,
                             float partial, PoseStack pose, MultiBufferSource buffers) {
        ColonyCarry.Drag drag = drag(body, zombie);
        float yaw = drag != null ? drag.yaw(partial)
                : Mth.rotLerp(partial, zombie.yBodyRotO, zombie.yBodyRot);
        float rad = yaw * Mth.DEG_TO_RAD;

        Vec3 bodyFrom = drawnAt(body, partial);
        // The ankles, offset from the body along the drag's yaw.
        double bar = ColonyCarry.ankleBar(body);
        // Offset by the yaw's facing direction (-sin, cos). For example, at yaw 90 and a bar of 1,
        // the ankles sit 1 block toward -x and half the width up.
        Vec3 ankles = bodyFrom.add(
                -Mth.sin(rad) * bar, body.getBbWidth() * 0.5, Mth.cos(rad) * bar);

        // The worker's hand, turning with its body yaw.
        Vec3 hand = ColonyCarry.hand(drawnAt(zombie, partial),
                Mth.rotLerp(partial, zombie.yBodyRotO, zombie.yBodyRot),
                zombie.getBbHeight());
        DragRope.draw(zombie, body, bodyFrom, hand, ankles, pose, buffers, partial);
    }

    /** Adds the bands layer to every living entity renderer. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void addToAll(EntityRenderersEvent.AddLayers event) {
        // The layer goes on every living renderer. It draws nothing unless the body is captured.
        // Raw types are used because each renderer's entity and model types are unknown here.
        for (EntityType<?> type : event.getEntityTypes()) {
            EntityRenderer<?> renderer = event.getRenderer(type);
            if (renderer instanceof LivingEntityRenderer living) {
                living.addLayer(new Bands<>(living));
            }
        }
    }

    /**
     * Bands wrapped round a captured body, drawn once in the carcass skin and once
     * more as a glow.
     */
    static final class Bands<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {

        Bands(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           T body, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            if (!ColonyCarry.captured(body) || body.isInvisible()) {
                return;
            }
            // Divided by the scale, so these are model units whatever the entity's scale.
            float scale = Math.max(0.01f, body.getScale());
            float height = body.getBbHeight() / scale;
            float width = body.getBbWidth() / scale;
            // For a width of 0.6, halfX is 0.6 × 0.5 × 0.95 + 0.25 = 0.535 and halfZ is 0.6 × 0.25
            // + 0.03 = 0.18.
            float halfX = width * 0.5f * 0.95f + 0.25f;
            float halfZ = width * 0.25f + 0.03f;
            int overlay = OverlayTexture.NO_OVERLAY;

            // The skin pass, then the same bands again at full brightness as a glow.
            VertexConsumer ink = buffers.getBuffer(RenderType.entityCutoutNoCull(InfectedCarcassRenderer.TEXTURE));
            draw(pose, ink, height, halfX, halfZ, body.getId(), -1, overlay, light);
            VertexConsumer fire = buffers.getBuffer(GLOW_TYPE);
            // The same sizes and seed are used, so the glow lies exactly over the skin-pass bands.
            draw(pose, fire, height, halfX, halfZ, body.getId(),
                    InfectedCarcassRenderer.strength(BAND_GLOW), overlay, 15728880);
        }

        /**
         * Draws each band as a box, twisted a few degrees about the z-axis by a
         * per-body hash, alternating direction from band to band.
         */
        private static void draw(PoseStack pose, VertexConsumer out, float height,
                                 float halfX, float halfZ, int seed, int pack,
                                 int overlay, int light) {
            for (int band = 0; band < BAND_AT.length; band++) {
                // Measured down by the fraction of the height. At a height of 1.8, the first band
                // sits at 1.501 − 0.28 × 1.8 = 0.997.
                float centre = 1.501f - BAND_AT[band] * height;
                float half = BAND_THICKNESS * 0.5f;
                // The entity id seeds the hash, so each band keeps the same twist every frame. A
                // hash of 0.5 gives 7 degrees, and odd bands turn the opposite way.
                float twist = (band % 2 == 0 ? 1f : -1f) * (4f + 6f * InfectedCarcassRenderer.hash01(seed, band, 3));
                // A push per band keeps one band's translate and twist from adding onto the next.
                pose.pushPose();
                pose.translate(0f, centre, 0f);
                pose.mulPose(Axis.ZP.rotationDegrees(twist));
                InfectedCarcassRenderer.box(pose.last(), out,
                        -halfX, -half, -halfZ, halfX, half, halfZ,
                        InfectedCarcassRenderer.hash01(seed, band, 5),
                        InfectedCarcassRenderer.hash01(seed, band, 6),
                        pack, overlay, light);
                pose.popPose();
            }
        }
    }
}
