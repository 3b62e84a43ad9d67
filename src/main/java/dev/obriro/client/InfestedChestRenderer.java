/*
 * Draws the infested chest block entity with the vanilla chest model layers, choosing single, left
 * or right parts, material and glow texture from the block state's chest type. The constructor
 * bakes the three layers once and keeps each one's lid, lock and bottom parts. render orients the
 * pose by the facing and computes an eased lid openness and a combined light. It then calls draw
 * twice over the same parts: first with the chest material, then with the glow texture. draw sets
 * the lid and lock rotation before each render, because the part arrays are shared by every chest
 * this renderer draws.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.InfestedChestBlockEntity;
import dev.obriro.registry.ModBlocks;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BrightnessCombiner;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Renders the Infested Chest with the vanilla chest model, its own material, and a full-bright glow
 * overlay on top.
 */
public final class InfestedChestRenderer implements BlockEntityRenderer<InfestedChestBlockEntity> {

    /**
     * Chest-sheet materials for the three chest types, matched by type in render alongside the
     * glow textures below.
     */
    static final Material SINGLE =
            new Material(Sheets.CHEST_SHEET, ObriRoMod.id("entity/chest/infested")); //$NON-NLS-1$
    static final Material LEFT =
            new Material(Sheets.CHEST_SHEET, ObriRoMod.id("entity/chest/infested_left")); //$NON-NLS-1$
    static final Material RIGHT =
            new Material(Sheets.CHEST_SHEET, ObriRoMod.id("entity/chest/infested_right")); //$NON-NLS-1$

    /** The glow overlay textures, drawn unlit over the chest for each chest type. */
    static final ResourceLocation GLOW =
            ObriRoMod.id("textures/entity/infested_chest/glow.png"); //$NON-NLS-1$
    static final ResourceLocation GLOW_LEFT =
            ObriRoMod.id("textures/entity/infested_chest/glow_left.png"); //$NON-NLS-1$
    static final ResourceLocation GLOW_RIGHT =
            ObriRoMod.id("textures/entity/infested_chest/glow_right.png"); //$NON-NLS-1$

    private final ModelPart[] single;
    private final ModelPart[] left;
    private final ModelPart[] right;

    public InfestedChestRenderer(BlockEntityRendererProvider.Context context) {
        // Baked once per renderer; the same part objects are reused, and re-posed, for every chest
        // drawn.
        this.single = parts(context.bakeLayer(ModelLayers.CHEST));
        this.left = parts(context.bakeLayer(ModelLayers.DOUBLE_CHEST_LEFT));
        this.right = parts(context.bakeLayer(ModelLayers.DOUBLE_CHEST_RIGHT));
    }

    /** The chest model's {@code lid}, {@code lock} and {@code bottom} parts, in that order. */
    private static ModelPart[] parts(ModelPart root) {
        return new ModelPart[] {
                root.getChild("lid"), //$NON-NLS-1$
                root.getChild("lock"), //$NON-NLS-1$
                root.getChild("bottom") //$NON-NLS-1$
        };
    }

    @Override
    public void render(InfestedChestBlockEntity chest, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        Level level = chest.getLevel();
        // Without a level (e.g. item rendering) the chest is drawn as a single chest facing south.
        BlockState state = level != null ? chest.getBlockState()
                : ModBlocks.INFESTED_CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH);
        // Returns before pushPose, so no pose entry is left unbalanced.
        if (!(state.getBlock() instanceof ChestBlock chestBlock)) {
            return;
        }
        // A state without the TYPE property is drawn as a single chest.
        ChestType type = state.hasProperty(ChestBlock.TYPE) ? state.getValue(ChestBlock.TYPE) : ChestType.SINGLE;

        pose.pushPose();
        // Rotates about the block centre: move the origin there, turn by the facing, move back.
        // SOUTH has a yaw of 0 and is left unturned; NORTH turns by -180 degrees.
        pose.translate(0.5F, 0.5F, 0.5F);
        pose.mulPose(Axis.YP.rotationDegrees(-state.getValue(ChestBlock.FACING).toYRot()));
        pose.translate(-0.5F, -0.5F, -0.5F);

        // Off-world there is no neighbour to combine with.
        DoubleBlockCombiner.NeighborCombineResult<? extends ChestBlockEntity> combined = level != null
                ? chestBlock.combine(state, level, chest.getBlockPos(), true)
                : DoubleBlockCombiner.Combiner::acceptNone;
        // Openness comes through the neighbour combiner, so both halves of a double chest are fed
        // from the same result.
        float openness = combined.apply(ChestBlock.opennessCombiner(chest)).get(partialTick);
        openness = 1.0F - openness;
        // Eases the lid as 1 - (1 - o)³. For example, a raw 0.5 becomes 1 - 0.125 = 0.875, so the
        // lid moves fast at first and slows near fully open.
        openness = 1.0F - openness * openness * openness;
        int lightCoords = combined.apply(new BrightnessCombiner<>()).applyAsInt(light);

        // LEFT and RIGHT pick the matching double-chest halves; every other type falls back to the
        // single parts.
        ModelPart[] parts = type == ChestType.LEFT ? this.left : type == ChestType.RIGHT ? this.right : this.single;
        Material material = type == ChestType.LEFT ? LEFT : type == ChestType.RIGHT ? RIGHT : SINGLE;
        ResourceLocation glow = type == ChestType.LEFT ? GLOW_LEFT : type == ChestType.RIGHT ? GLOW_RIGHT : GLOW;

        // The passed-in overlay is reused for the glow pass, so both layers match.
        draw(pose, material.buffer(buffers, RenderType::entityCutout), parts, openness, lightCoords, overlay);
        // The glow is drawn a second time over the same parts, at full brightness.
        draw(pose, buffers.getBuffer(RenderType.eyes(glow)), parts, openness, LightTexture.FULL_BRIGHT, overlay);

        // Pairs with the pushPose above, undoing the facing rotation for whatever renders next.
        pose.popPose();
    }

    private static void draw(PoseStack pose, VertexConsumer out, ModelPart[] parts, float openness,
            int light, int overlay) {
        // Lid and lock swing open together.
        parts[0].xRot = -(openness * (float) (Math.PI / 2.0));
        parts[1].xRot = parts[0].xRot;
        // Draws in array order: lid, lock, then bottom.
        for (ModelPart part : parts) {
            part.render(pose, out, light, overlay);
        }
    }

}
