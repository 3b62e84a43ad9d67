// Stands in for the host's EntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Only the frustum test: the real method first checks the entity's own render distance and
        // no-culling flag, and keeps leashed entities drawn.
        return frustum.isVisible(entity.getBoundingBoxForCulling().inflate(0.5));
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    /** The base draws only the name tag, when one shows. */
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.getDisplayName(), this, pose, buffers, light,
                partialTick, TriState.DEFAULT);
        NeoForge.EVENT_BUS.post(event);
        if (!event.canRender().isFalse() && (event.canRender().isTrue() || shouldShowName(entity))) {
            renderNameTag(entity, event.getContent(), pose, buffers, light, partialTick);
        }
    }

    /** Named entities show their name. */
    protected boolean shouldShowName(T entity) {
        return entity.hasCustomName();
    }

    /** The name above the head, facing the camera. */
    protected void renderNameTag(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light,
                                 float partialTick) {
        pose.pushPose();
        pose.translate(0.0f, entity.getBbHeight() + 0.5f, 0.0f);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        pose.scale(0.025f, -0.025f, 0.025f);
        float x = -font.width(name) / 2.0f;
        // Drawn once, see-through, on a fixed background. The real tag is skipped beyond 64 blocks
        // and is drawn a second time in normal mode when the entity is not crouching.
        font.drawInBatch(name, x, 0.0f, 0x20FFFFFF, false, pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH,
                0x40000000, light);
        pose.popPose();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return font;
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : LightTexture.block(LevelRenderer.getLightColor(entity.level(), pos));
    }

    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return LightTexture.sky(LevelRenderer.getLightColor(entity.level(), pos));
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = BlockPos.containing(entity.getEyePosition(partialTick));
        return LightTexture.pack(getBlockLightLevel(entity, pos), getSkyLightLevel(entity, pos));
    }
}
