package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.entity.MeteorEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The meteor body: a ball of {@link ColonyStructurePlanner.ShellPlacement} blocks with a few lumps,
 * tumbling about its own axis inside a glowing halo with a comet tail.
 *
 * <p>Every block is rendered at full brightness and the rock scales in as it flares.
 */
public final class MeteorRenderer extends EntityRenderer<MeteorEntity> {
    /**
     * Glow colours as 0xRRGGBB; argb adds the alpha, so a top byte here would be dropped.
     */
    private static final int PINK_HOT = 0xFF8AF8;
    private static final int MAGENTA = 0xD43CF5;
    private static final int VIOLET = 0x8A1CC4;

    /** Scale of one meteor block; small enough that the rock stays a ball at a distance. */
    private static final float CELL = 0.30F;

    /** Cells within this squared distance of the centre form the ball. */
    private static final int BALL_RADIUS_SQUARED = 6;

    /** Extra cells outside the ball that break it into a lump. */
    private static final int[][] LUMPS = {
            {0, 3, 1}, {-2, 2, 1}, {1, -2, -2}, {-1, -3, 0}, {2, 1, -2}, {-3, -1, -1}, {2, -1, 2}
    };

    /**
     * Radians per tick about the rock's own tumble axis.
     */
    private static final float TUMBLE_SPEED = 0.21F;
    /** Slow spin about the vertical axis. */
    private static final float WOBBLE_SPEED = 0.07F;
    /** Ticks the rock takes to flare to full size. */
    private static final float FLARE_IN_TICKS = 8.0F;
    /** The rock starts at a fifth of its size. */
    private static final float FLARE_START = 0.2F;

    /**
     * Halo radii before the pulse and flare scaling; the disc is opaque inside HALO_INNER and
     * fades to nothing at HALO_OUTER.
     */
    private static final float HALO_INNER = 1.0F;
    private static final float HALO_OUTER = 2.6F;
    private static final int HALO_SEGMENTS = 20;

    /**
     * Tail length is speed times TAIL_TICKS, clamped to TAIL_MIN..TAIL_MAX. At 1.0 block/tick that
     * gives 5 blocks; 0.2 gives 1.0, raised to 2; 2.0 gives 10, capped at 7.
     */
    private static final float TAIL_TICKS = 5.0F;
    private static final float TAIL_MIN = 2.0F;
    private static final float TAIL_MAX = 7.0F;
    private static final float TAIL_RADIUS = 0.75F;
    private static final int TAIL_SEGMENTS = 12;
    /** Below this speed the tail is not drawn. */
    private static final double MIN_TAIL_SPEED = 0.05D;

    private final BlockRenderDispatcher blockRenderer;
    private final List<Cell> cells;

    /**
     * Coordinates are in cell units around the rock centre; the block state is resolved once, when
     * the list is built.
     */
    private record Cell(int x, int y, int z, BlockState state) {
    }

    public MeteorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = context.getBlockRenderDispatcher();
        // The rock shape is fixed, so it is built once per renderer and shared by every meteor.
        this.cells = rockCells();
        this.shadowRadius = 0.0F;
    }

    /** Ball cells, with gate blocks at the four equator edges, plus the lumps. */
    private static List<Cell> rockCells() {
        List<Cell> out = new ArrayList<>();
        // Looping over -2..2 is enough, because 3 * 3 = 9 already exceeds BALL_RADIUS_SQUARED.
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    if (!insideBall(x, y, z)) {
                        continue;
                    }
                    // Marks exactly four cells: (±2, 0, 0) and (0, 0, ±2).
                    boolean gate = touchesOutside(x, y, z) && y == 0
                            && (Math.abs(x) == 2 && z == 0 || Math.abs(z) == 2 && x == 0);
                    out.add(domeCell(x, y, z, gate));
                }
            }
        }
        for (int[] lump : LUMPS) {
            // Lump cells sit outside the ball, so none of them repeats a ball cell.
            out.add(domeCell(lump[0], lump[1], lump[2], false));
        }
        return List.copyOf(out);
    }

    private static Cell domeCell(int x, int y, int z, boolean gate) {
        // Each cell takes its block from the shell placement rules, as if placed at BlockPos.ZERO.
        BlockState state = new ColonyStructurePlanner.ShellPlacement(
                new BlockPos(x, y, z), gate).state(BlockPos.ZERO);
        return new Cell(x, y, z, state);
    }

    private static boolean insideBall(int x, int y, int z) {
        return x * x + y * y + z * z <= BALL_RADIUS_SQUARED;
    }

    /** Whether any face neighbour of the cell lies outside the ball. */
    private static boolean touchesOutside(int x, int y, int z) {
        return !insideBall(x + 1, y, z) || !insideBall(x - 1, y, z)
                || !insideBall(x, y + 1, z) || !insideBall(x, y - 1, z)
                || !insideBall(x, y, z + 1) || !insideBall(x, y, z - 1);
    }

    @Override
    public ResourceLocation getTextureLocation(MeteorEntity meteor) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    protected int getBlockLightLevel(MeteorEntity meteor, BlockPos pos) {
        return 15;
    }

    /**
     * Widens the culling box so the halo and tail are not culled together with the entity's box.
     */
    @Override
    public boolean shouldRender(MeteorEntity meteor, Frustum frustum, double camX, double camY, double camZ) {
        // Equals HALO_OUTER + TAIL_MAX (2.6 + 7.0), so the culling box covers the longest tail on
        // top of the halo.
        double reach = 9.6F;
        AABB box = meteor.getBoundingBoxForCulling().inflate(reach);
        if (box.hasNaN()) {
            // Fall back to a box around the position when the culling box is invalid.
            box = new AABB(meteor.getX() - reach, meteor.getY() - reach, meteor.getZ() - reach,
                    meteor.getX() + reach, meteor.getY() + reach, meteor.getZ() + reach);
        }
        return frustum.isVisible(box);
    }

    @Override
    public void render(MeteorEntity meteor, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        float age = meteor.tickCount + partialTick;
        // Flare grows linearly from 0.2 to 1.0 over FLARE_IN_TICKS. At age 0 it is 0.2, at age 4
        // it is 0.2 + 0.8 * 0.5 = 0.6, and from age 8 on it is 1.0.
        float flare = FLARE_START + (1.0F - FLARE_START)
                * Mth.clamp(age / FLARE_IN_TICKS, 0.0F, 1.0F);
        // A product of two sines stays within [-1, 1], so flicker stays between 0.70 and 1.0.
        float flicker = 0.85F + 0.15F * Mth.sin(age * 1.7F) * Mth.sin(age * 0.63F + 1.0F);

        pose.pushPose();
        // Halo, tail and rock all centre on the middle of the bounding box, not on the entity's
        // feet.
        pose.translate(0.0F, meteor.getBbHeight() * 0.5F, 0.0F);

        // Tail and halo share the glow buffer.
        VertexConsumer glow = buffers.getBuffer(RenderType.dragonRays());
        Vec3 travel = travelPerTick(meteor);
        double speed = travel.length();
        // The threshold also keeps the 1 / speed below from dividing by zero.
        if (speed > MIN_TAIL_SPEED) {
            renderTail(pose.last(), glow, travel.scale(1.0D / speed), (float) speed, flare, flicker);
        }
        renderHalo(pose, glow, age, flare, flicker);

        renderRock(meteor, pose, buffers, age, flare);

        pose.popPose();
        // Called after popPose, so the base renderer gets the untranslated pose.
        super.render(meteor, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static Vec3 travelPerTick(MeteorEntity meteor) {
        Vec3 moved = new Vec3(
                meteor.getX() - meteor.xOld,
                meteor.getY() - meteor.yOld,
                meteor.getZ() - meteor.zOld
        );
        // 1.0E-4 is 0.01 blocks squared. When the rock barely moved since the last tick, the delta
        // movement gives the tail direction instead.
        return moved.lengthSqr() > 1.0E-4D ? moved : meteor.getDeltaMovement();
    }

    private void renderRock(MeteorEntity meteor, PoseStack pose, MultiBufferSource buffers,
                            float age, float flare) {
        // Each rock has its own tumble axis and start angle, derived from its UUID.
        long seed = meteor.getUUID().getLeastSignificantBits();
        Vector3f axis = tumbleAxis(seed);
        // Bits 32..47 of the seed map onto 0..2π. For example, 0xFFFF gives 2π and 0x8000 gives
        // about π.
        float startAngle = ((seed >>> 32) & 0xFFFF) / 65535.0F * (Mth.PI * 2.0F);

        pose.pushPose();
        // Slow spin about the vertical axis, then the per-rock tumble.
        pose.mulPose(new Quaternionf().rotationY(age * WOBBLE_SPEED));
        pose.mulPose(new Quaternionf().rotationAxis(startAngle + age * TUMBLE_SPEED,
                axis.x, axis.y, axis.z));
        // At full flare one cell is 0.30 blocks, so the ball (radius about 2.45 cells) is roughly
        // 0.7 blocks across its radius.
        float scale = flare * CELL;
        pose.scale(scale, scale, scale);

        for (Cell cell : cells) {
            pose.pushPose();
            // The extra -0.5 centres each unit block model on its cell, so cell (0,0,0) spans
            // -0.5..0.5.
            pose.translate(cell.x() - 0.5F, cell.y() - 0.5F, cell.z() - 0.5F);
            blockRenderer.renderSingleBlock(cell.state(), pose, buffers, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
            pose.popPose();
        }
        pose.popPose();
    }

    private static Vector3f tumbleAxis(long seed) {
        // Axis from the low seed bytes; a near-zero axis falls back to a fixed one.
        Vector3f axis = new Vector3f(
                ((seed & 0xFF) / 255.0F) * 2.0F - 1.0F,
                (((seed >>> 8) & 0xFF) / 255.0F) * 2.0F - 1.0F,
                (((seed >>> 16) & 0xFF) / 255.0F) * 2.0F - 1.0F
        );
        // A squared length under 0.04 means a length under 0.2. Such an axis, or a zero one, gets
        // the fixed axis instead of being normalised.
        if (axis.lengthSquared() < 0.04F) {
            axis.set(0.6F, 0.7F, 0.4F);
        }
        return axis.normalize();
    }

    /**
     * The camera-facing glow: a disc fading from the centre to a transparent rim.
     */
    private void renderHalo(PoseStack pose, VertexConsumer buffer, float age,
                            float flare, float flicker) {
        pose.pushPose();
        // Rotating by the camera orientation keeps the disc in the XY plane facing the viewer.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        PoseStack.Pose last = pose.last();

        // The halo breathes by ±8%.
        float pulse = 1.0F + 0.08F * Mth.sin(age * 0.6F);
        float inner = HALO_INNER * pulse * flare;
        float outer = HALO_OUTER * pulse * flare;
        int centre = argb(0.70F * flicker, PINK_HOT);
        int rim = argb(0.45F * flicker, MAGENTA);
        int edge = argb(0.0F, VIOLET);

        // Origin of the pose, and the shared apex of the inner fan triangles.
        Vector3f middle = new Vector3f();
        for (int i = 0; i < HALO_SEGMENTS; i++) {
            float a0 = Mth.TWO_PI * i / HALO_SEGMENTS;
            float a1 = Mth.TWO_PI * (i + 1) / HALO_SEGMENTS;
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);

            Vector3f in0 = new Vector3f(c0 * inner, s0 * inner, 0.0F);
            Vector3f in1 = new Vector3f(c1 * inner, s1 * inner, 0.0F);
            Vector3f out0 = new Vector3f(c0 * outer, s0 * outer, 0.0F);
            Vector3f out1 = new Vector3f(c1 * outer, s1 * outer, 0.0F);

            // Three triangles per segment: one fan triangle from the centre to the inner ring,
            // then two that split the quad between the inner and outer rings.
            twoSided(buffer, last, middle, centre, in0, rim, in1, rim);
            twoSided(buffer, last, in0, rim, out0, edge, out1, edge);
            twoSided(buffer, last, in0, rim, out1, edge, in1, rim);
        }
        pose.popPose();
    }

    /**
     * The comet tail: a cone behind the rock that narrows to a fading tip, longer the faster the
     * meteor moves.
     */
    private static void renderTail(PoseStack.Pose pose, VertexConsumer buffer, Vec3 forward,
                                   float speed, float flare, float flicker) {
        float length = Mth.clamp(speed * TAIL_TICKS, TAIL_MIN, TAIL_MAX) * flare;
        Vector3f back = new Vector3f((float) -forward.x, (float) -forward.y, (float) -forward.z);
        // Two perpendiculars to the backward direction span the tail's rings.
        Vector3f helper = Math.abs(back.y) > 0.9F ? new Vector3f(1.0F, 0.0F, 0.0F)
                : new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f side = new Vector3f(back).cross(helper).normalize();
        Vector3f up = new Vector3f(back).cross(side).normalize();

        float startRadius = TAIL_RADIUS * flare;
        // The middle ring sits a third of the way back, at 70% of the start radius.
        float midRadius = startRadius * 0.70F;
        float midDistance = length * 0.33F;
        int startColour = argb(0.45F * flicker, PINK_HOT);
        int midColour = argb(0.30F * flicker, MAGENTA);
        int tipColour = argb(0.0F, VIOLET);
        Vector3f tip = new Vector3f(back).mul(length);

        for (int i = 0; i < TAIL_SEGMENTS; i++) {
            float a0 = Mth.TWO_PI * i / TAIL_SEGMENTS;
            float a1 = Mth.TWO_PI * (i + 1) / TAIL_SEGMENTS;
            Vector3f start0 = ringPoint(back, side, up, 0.0F, startRadius, a0);
            Vector3f start1 = ringPoint(back, side, up, 0.0F, startRadius, a1);
            Vector3f mid0 = ringPoint(back, side, up, midDistance, midRadius, a0);
            Vector3f mid1 = ringPoint(back, side, up, midDistance, midRadius, a1);
            // Two triangles join the start and middle rings; the third closes the middle ring to
            // the tip.
            twoSided(buffer, pose, start0, startColour, start1, startColour, mid1, midColour);
            twoSided(buffer, pose, start0, startColour, mid1, midColour, mid0, midColour);
            twoSided(buffer, pose, mid0, midColour, mid1, midColour, tip, tipColour);
        }
    }

    private static Vector3f ringPoint(Vector3f back, Vector3f side, Vector3f up,
                                      float distance, float radius, float angle) {
        float c = Mth.cos(angle) * radius;
        float s = Mth.sin(angle) * radius;
        return new Vector3f(
                back.x * distance + side.x * c + up.x * s,
                back.y * distance + side.y * c + up.y * s,
                back.z * distance + side.z * c + up.z * s
        );
    }

    private static void twoSided(VertexConsumer buffer, PoseStack.Pose pose, Vector3f a,
                                 int colourA, Vector3f b, int colourB, Vector3f c, int colourC) {
        // Each triangle is emitted a second time with reversed winding, so it shows from either
        // side.
        vertex(buffer, pose, a, colourA);
        vertex(buffer, pose, b, colourB);
        vertex(buffer, pose, c, colourC);
        vertex(buffer, pose, a, colourA);
        vertex(buffer, pose, c, colourC);
        vertex(buffer, pose, b, colourB);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vector3f p, int argb) {
        buffer.addVertex(pose, p.x, p.y, p.z).setColor(argb);
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..255. For example, 0.70 gives 178.
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        // Masking keeps any high bits of rgb out of the alpha byte.
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
