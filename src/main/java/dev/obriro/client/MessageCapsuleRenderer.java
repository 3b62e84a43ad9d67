package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.registry.ModBlocks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a message capsule as its block, tumbling about an axis of its own (picked from the entity's UUID
 * bits, so every capsule tumbles differently).
 */
public final class MessageCapsuleRenderer extends EntityRenderer<MessageCapsuleEntity> {

    /** Tumble speed about the capsule's own axis, in radians per tick. */
    private static final float TUMBLE_SPEED = 0.38F;

    /** Slower spin about the vertical axis, in radians per tick. */
    private static final float WOBBLE_SPEED = 0.11F;

    /** Height of the block model's middle, in block units; the tumble pivots there. */
    private static final float MIDDLE_Y = 0.1875F;

    /** Full brightness: the capsule ignores the light where it is. */
    private static final int HOT_LIGHT = 15728880;

    private final BlockRenderDispatcher blockRenderer;

    public MessageCapsuleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = context.getBlockRenderDispatcher();
        this.shadowRadius = 0;
    }

    /** The block atlas, which the block model draws from. */
    @Override
    public ResourceLocation getTextureLocation(MessageCapsuleEntity capsule) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /** Culls against an inflated box, so the tumbling model isn't cut off at the edge of view. */
    @Override
    public boolean shouldRender(MessageCapsuleEntity capsule, Frustum frustum,
            double camX, double camY, double camZ) {
        return frustum.isVisible(capsule.getBoundingBoxForCulling().inflate(1.5));
    }

    @Override
    public void render(MessageCapsuleEntity capsule, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        float age = capsule.tickCount + partialTick;

        // Derive the tumbling axis from the entity's UUID, so distinct capsules tumble differently.
        long seed = capsule.getUUID().getLeastSignificantBits();
        // X and Z come from 0 to 0.5 either side; Y runs only from 0 to 0.5.
        Vector3f axis = new Vector3f(
                (seed & 0xFF) / 255.0F - 0.5F,
                ((seed >>> 8) & 0xFF) / 510.0F,          // smaller vertical component
                ((seed >>> 16) & 0xFF) / 255.0F - 0.5F);
        // A near-zero vector (length under about 0.14) would normalize badly, so a fixed axis
        // replaces it.
        if (axis.lengthSquared() < 0.02F) {
            axis.set(0.7F, 0.15F, 0.3F);
        }
        axis.normalize();
        // Bits 32 to 47 set a starting angle between 0 and 2π, so capsules spawned together are
        // out of step.
        float startAngle = ((seed >>> 32) & 0xFFFF) / 65535.0F * Mth.TWO_PI;

        // The pose is pushed so the spin and tumble don't leak into the base renderer's drawing
        // below.
        pose.pushPose();
        // Lift to the middle of the bounding box.
        pose.translate(0.0F, capsule.getBbHeight() * 0.5F, 0.0F);
        // Slow spin about the vertical axis.
        pose.mulPose(new Quaternionf().rotationY(age * WOBBLE_SPEED));
        // The tumble: about a fixed random axis, more with every tick.
        pose.mulPose(new Quaternionf().rotationAxis(startAngle + age * TUMBLE_SPEED, axis.x, axis.y, axis.z));
        // Centre the block model on the pivot.
        pose.translate(-0.5F, -MIDDLE_Y, -0.5F);
        // The block is always drawn at full brightness; packedLight goes only to the base
        // renderer.
        this.blockRenderer.renderSingleBlock(ModBlocks.MESSAGE_CAPSULE.defaultBlockState(), pose, buffers,
                HOT_LIGHT, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
        pose.popPose();

        // The base renderer still runs, for the name tag and other common drawing.
        super.render(capsule, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
