// Stands in for the host's LivingEntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public List<RenderLayer<T, M>> layers() {
        return layers;
    }

    /** Turns, flips and scales into model space, poses and draws the model, then each layer. */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light)).isCanceled()) return;
        pose.pushPose();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw;
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot()), bob = getBob(entity, partialTick);
        toModelSpace(entity, pose, bob, bodyYaw, partialTick);
        // Limb swing comes from the last tick's movement and the tick count, not from the entity's
        // walk animation as in the real renderer.
        float speed = walkSpeed(entity), swing = speed * (entity.tickCount + partialTick);
        model.prepareMobModel(entity, swing, speed, partialTick);
        model.setupAnim(entity, swing, speed, bob, headYaw, pitch);
        drawModel(entity, pose, buffers, light, partialTick);
        for (RenderLayer<T, M> layer : entity.isSpectator() ? List.<RenderLayer<T, M>>of() : layers) {
            layer.render(pose, buffers, light, entity, swing, speed, partialTick, bob, headYaw, pitch);
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
    }

    /** Sets the model's flags, then scales, turns, flips and lowers the pose into model space. */
    private void toModelSpace(T entity, PoseStack pose, float bob, float bodyYaw, float partialTick) {
        model.attackTime = getAttackAnim(entity, partialTick);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        float scale = entity.getScale();
        pose.scale(scale, scale, scale);
        setupRotations(entity, pose, bob, bodyYaw, partialTick, scale);
        pose.scale(-1.0f, -1.0f, 1.0f);
        scale(entity, pose, partialTick);
        pose.translate(0.0f, -1.501f, 0.0f);
    }

    /** The model itself, in its render type, with the hurt tint. */
    private void drawModel(T entity, PoseStack pose, MultiBufferSource buffers, int light, float partialTick) {
        // Translucent and glowing are always false, so an invisible entity is skipped outright.
        // The real renderer draws it translucent when the player can see it, or outlined when
        // glowing.
        RenderType type = getRenderType(entity, !entity.isInvisible(), false, false);
        if (type != null) {
            model.renderToBuffer(pose, buffers.getBuffer(type), light,
                    getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTick)));
        }
    }

    /** How fast the legs swing: the distance walked in the last tick, four times over, at most 1. */
    private static float walkSpeed(LivingEntity entity) {
        if (entity.isPassenger() || !entity.isAlive()) return 0.0f;
        double dx = entity.getX() - entity.xo, dz = entity.getZ() - entity.zo;
        return Math.min(1.0f, (float) Math.sqrt(dx * dx + dz * dz) * 4.0f);
    }

    /** The model's own type while the body shows; nothing while it is hidden. */
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = getTextureLocation(entity);
        // The real method uses the item-entity translucent-cull type here, and gives an outline
        // type for a hidden, glowing body instead of null.
        if (translucent) return RenderType.entityTranslucent(texture);
        return bodyVisible ? model.renderType(texture) : null;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress),
                OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    /** Faces the body's yaw; a dying body tips over sideways by {@link #getFlipDegrees}. */
    protected void setupRotations(T entity, PoseStack pose, float bob, float bodyYaw, float partialTick,
                                  float scale) {
        // Unlike the real renderer, there is no turn toward the bed when sleeping, and no frozen
        // shake, spin attack or upside-down case.
        if (entity.getPose() != Pose.SLEEPING) {
            pose.mulPose(Axis.YP.rotationDegrees(180.0f - bodyYaw));
        }
        if (entity.deathTime > 0) {
            float fall = Math.min(1.0f, (float) Math.sqrt((entity.deathTime + partialTick - 1.0f) / 20.0f * 1.6f));
            pose.mulPose(Axis.ZP.rotationDegrees(fall * getFlipDegrees(entity)));
        }
    }

    /** The arm swing's progress, 0 to 1 over its six ticks. */
    protected float getAttackAnim(T entity, float partialTick) {
        return entity.swinging ? Math.min(1.0f, (entity.swingTime + partialTick) / 6.0f) : 0.0f;
    }

    protected float getBob(T entity, float partialTick) {
        return entity.tickCount + partialTick;
    }

    protected float getFlipDegrees(T entity) {
        return 90.0f;
    }

    protected float getWhiteOverlayProgress(T entity, float partialTick) {
        return 0.0f;
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {
    }

    @Override
    protected boolean shouldShowName(T entity) {
        // The real check ignores the custom name. It weighs distance, the hide-GUI setting, teams
        // and riders, and whether the entity is the camera.
        return !entity.isInvisible() && super.shouldShowName(entity);
    }
}
