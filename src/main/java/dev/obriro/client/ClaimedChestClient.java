/*
 * Draws root textures over the containers of colonies the client was recently told are claimed,
 * once per frame after block entities. Each draw first prunes colonies whose last report is older
 * than SHOWN_TICKS, keeping the report-time map in step. Then, for each chest that is in range,
 * loaded and still holds a Container, it emits four side quads and a top quad sized to the block's
 * shape. These go into a private immediate buffer, which is flushed once if anything was drawn.
 * The chest lists and report times live in ColonyNetwork.OnClient and are changed here.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.ObriRoMod;
import dev.obriro.network.ColonyNetwork;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The roots drawn over the chests of colonies recently reported as claimed.
 *
 * <p>Drawn just outside the chest's own faces, on its sides and top.</p>
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class ClaimedChestClient {

    static final ResourceLocation SIDE =
            ObriRoMod.id("textures/entity/claimed_chest/roots_side.png");
    static final ResourceLocation TOP =
            ObriRoMod.id("textures/entity/claimed_chest/roots_top.png");

    /** How many client ticks a colony's chests stay drawn after it was last reported. */
    static final long SHOWN_TICKS = 240L;

    /** Farthest distance from the camera at which a chest is drawn. */
    private static final double RANGE = 64.0;
    /** Far enough off the face to win the depth test against the chest's own texture. */
    private static final float OUT = 0.008f;

    /**
     * A buffer source of its own, flushed at the end of draw rather than left to the level's
     * buffers; 1536 is only its starting byte capacity.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1536));

    private ClaimedChestClient() {}

    @SubscribeEvent
    public static void draw(RenderLevelStageEvent event) {
        // Only the after-block-entities stage is used, so the roots go over chests already drawn
        // this frame; with no reported colonies nothing is done.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || ColonyNetwork.OnClient.claimedChests.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Drop colonies not reported for longer than SHOWN_TICKS.
        ColonyNetwork.OnClient.claimedChests.keySet().removeIf(core ->
                ColonyNetwork.OnClient.clientTicks
                        - ColonyNetwork.OnClient.claimedAt.getOrDefault(core, 0L)
                        > SHOWN_TICKS);
        // Keeps claimedAt keyed by the same colonies, so report times of dropped colonies do not
        // linger. For the removal above: at clientTicks 1000, a colony last reported at 700 is 300
        // ticks old, over 240, and is dropped; one with no recorded time counts from 0.
        ColonyNetwork.OnClient.claimedAt.keySet()
                .retainAll(ColonyNetwork.OnClient.claimedChests.keySet());

        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        boolean any = false;
        for (Map.Entry<BlockPos, List<BlockPos>> colony
                : ColonyNetwork.OnClient.claimedChests.entrySet()) {
            for (BlockPos chest : colony.getValue()) {
                // Squared distances are compared, so RANGE 64 means a limit of 4096. Unloaded
                // positions, and those whose block entity is no longer a Container, are skipped.
                if (chest.distToCenterSqr(camera) > RANGE * RANGE
                        || !level.isLoaded(chest)
                        || !(level.getBlockEntity(chest) instanceof Container)) {
                    continue;
                }
                // Follow the block's own shape; a full block if it has none.
                VoxelShape shape = level.getBlockState(chest).getShape(level, chest);
                AABB box = shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
                pose.pushPose();
                // Moves to the chest's corner relative to the camera, so the box coordinates stay
                // in block-local units.
                pose.translate(
                        chest.getX() - camera.x,
                        chest.getY() - camera.y,
                        chest.getZ() - camera.z);
                // Light is read at the chest's position, so the roots darken and brighten with it.
                int light = LevelRenderer.getLightColor(level, chest);
                sides(pose.last(), BUFFERS.getBuffer(
                        RenderType.entityCutoutNoCull(SIDE)), box, light);
                top(pose.last(), BUFFERS.getBuffer(
                        RenderType.entityCutoutNoCull(TOP)), box, light);
                pose.popPose();
                any = true;
            }
        }
        // Flushes only when at least one chest queued quads this frame.
        if (any) {
            BUFFERS.endBatch();
        }
    }

    private static void sides(PoseStack.Pose pose, VertexConsumer out,
                              AABB b, int light) {
        // Sides stand out by OUT on x and z and reach OUT above the top, but not below minY, so
        // their lower edge rests on the block's base and their upper edge meets the top quad.
        float x0 = (float) b.minX - OUT, x1 = (float) b.maxX + OUT;
        float y0 = (float) b.minY, y1 = (float) b.maxY + OUT;
        float z0 = (float) b.minZ - OUT, z1 = (float) b.maxZ + OUT;
        quad(pose, out, light, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        quad(pose, out, light, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(pose, out, light, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(pose, out, light, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
    }

    private static void top(PoseStack.Pose pose, VertexConsumer out,
                            AABB b, int light) {
        float x0 = (float) b.minX - OUT, x1 = (float) b.maxX + OUT;
        // The top sits OUT above maxY, level with the sides' upper edge, and spans the same outset
        // in x and z.
        float y = (float) b.maxY + OUT;
        float z0 = (float) b.minZ - OUT, z1 = (float) b.maxZ + OUT;
        quad(pose, out, light, 0, 1, 0, x0, y, z1, x1, y, z1, x1, y, z0, x0, y, z0);
    }

    /**
     * Corners a, b, c, d take UVs (0,1), (1,1), (1,0), (0,0), so each face stretches the whole
     * texture. In sides, a and b lie at y0, which puts the texture's bottom row on the block's
     * base.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer out, int light,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        vertex(pose, out, light, nx, ny, nz, ax, ay, az, 0, 1);
        vertex(pose, out, light, nx, ny, nz, bx, by, bz, 1, 1);
        vertex(pose, out, light, nx, ny, nz, cx, cy, cz, 1, 0);
        vertex(pose, out, light, nx, ny, nz, dx, dy, dz, 0, 0);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer out, int light,
                               float nx, float ny, float nz,
                               float x, float y, float z, float u, float v) {
        out.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
