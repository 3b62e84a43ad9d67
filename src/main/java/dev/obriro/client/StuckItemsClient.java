package dev.obriro.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the items stuck in a Core Guardian's web, laid flat on the Large Sap Webs around its
 * web hub, each with its own offset and turn.
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class StuckItemsClient {
    /**
     * Half-size of the box around the camera, so guardians up to 64 blocks away on each axis are
     * drawn.
     */
    private static final double RANGE = 64.0D;
    /** The horizontal offsets from the hub at which webs are looked for, in this order. */
    private static final int[][] ORDER = {
            {2, 0}, {0, 2}, {-2, 0}, {0, -2},
            {2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1}, {-1, -2}, {1, -2}, {2, -1},
            {2, 2}, {-2, 2}, {-2, -2}, {2, -2},
            {1, 0}, {0, 1}, {-1, 0}, {0, -1},
            {1, 1}, {-1, 1}, {-1, -1}, {1, -1}
    };

    // An own buffer source, flushed once after all stuck items are drawn.
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1536));

    private StuckItemsClient() {
    }

    @SubscribeEvent
    public static void draw(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        List<CoreGuardianEntity> guardians = level.getEntitiesOfClass(CoreGuardianEntity.class,
                new AABB(camera, camera).inflate(RANGE));
        if (guardians.isEmpty()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        boolean drew = false;
        for (CoreGuardianEntity guardian : guardians) {
            BlockPos hub = guardian.webHub().orElse(null);
            if (hub == null) {
                continue;
            }
            List<ItemStack> items = guardian.stuckShown();
            if (items.isEmpty()) {
                continue;
            }
            List<BlockPos> cells = cells(level, hub);
            if (cells.isEmpty()) {
                continue;
            }
            for (int i = 0; i < items.size(); i++) {
                // Items beyond the number of cells wrap around, and round counts the wraps: with 4
                // cells, item 9 goes to cells[1] in round 2.
                BlockPos cell = cells.get(i % cells.size());
                int round = i / cells.size();
                // Seeded from the cell and the item's index, never from a tick, so it never rolls about.
                long mix = cell.asLong() * 31L + i * -7046029254386353131L;
                // The yaw is 0 to 359, plus 47 degrees per round so items sharing a cell do not
                // line up.
                float yaw = Math.floorMod(mix >>> 7, 360L) + round * 47.0F;
                // Each offset is -10 to 10 fiftieths, so at most 0.2 blocks from the cell centre.
                double nx = (Math.floorMod(mix >>> 17, 21L) - 10L) / 50.0D;
                double nz = (Math.floorMod(mix >>> 29, 21L) - 10L) / 50.0D;
                pose.pushPose();
                // The pose stack here is relative to the camera, hence the subtraction; each round
                // lies 0.02 higher so items sharing a cell stack.
                pose.translate(cell.getX() + 0.5D + nx - camera.x,
                        cell.getY() + 0.07D + round * 0.02D - camera.y,
                        cell.getZ() + 0.5D + nz - camera.z);
                pose.mulPose(Axis.YP.rotationDegrees(yaw));
                pose.mulPose(Axis.XP.rotationDegrees(90.0F)); // lying over the web, not standing in it
                pose.scale(0.55F, 0.55F, 0.55F);
                minecraft.getItemRenderer().renderStatic(items.get(i), ItemDisplayContext.FIXED,
                        LevelRenderer.getLightColor(level, cell), OverlayTexture.NO_OVERLAY,
                        pose, BUFFERS, level, (int) mix);
                pose.popPose();
                drew = true;
            }
        }
        // One flush for everything drawn this frame, and none when nothing was drawn.
        if (drew) {
            BUFFERS.endBatch();
        }
    }

    /** For each offset in ORDER, the lowest Large Sap Web within two blocks above or below the hub. */
    static List<BlockPos> cells(ClientLevel level, BlockPos hub) {
        List<BlockPos> cells = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Cells come out in ORDER's order, so the ring two blocks out fills before the blocks next
        // to the hub; an offset without a web adds no cell.
        for (int[] offset : ORDER) {
            // Scans upward from two below the hub and stops at the first web, so only the lowest
            // one counts.
            for (int dy = -2; dy <= 2; dy++) {
                at.set(hub.getX() + offset[0], hub.getY() + dy, hub.getZ() + offset[1]);
                if (level.getBlockState(at).is(ModBlocks.LARGE_SAP_WEB)) {
                    cells.add(at.immutable());
                    break;
                }
            }
        }
        return cells;
    }
}
