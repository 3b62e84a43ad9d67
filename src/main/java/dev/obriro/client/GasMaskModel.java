package dev.obriro.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/** A worn gas mask as a HumanoidModel: a head shell with eyepieces, straps and two filter canisters, baked in two variants that differ only in the canister caps (full or empty). */
final class GasMaskModel {
    static final int TEX_W = 64, TEX_H = 32;
    /** Texture coordinates of the canister caps; {@link #layer} paints the full or the empty one. */
    static final int CAP_FULL_U = 12, CAP_EMPTY_U = 20, CAP_V = 8;
    /** The canisters' sideways offset, downward pitch and outward yaw. */
    static final float FILTER_X = 2, FILTER_DOWN = 0.35F, FILTER_OUT = 0.55F;

    /**
     * Each variant is baked once, on first request, and then reused.
     */
    private static HumanoidModel<LivingEntity> full, empty;

    private GasMaskModel() {}

    static HumanoidModel<LivingEntity> model(boolean emptyCaps) {
        if (emptyCaps) return empty == null ? (empty = new HumanoidModel<>(layer(true).bakeRoot())) : empty;
        return full == null ? (full = new HumanoidModel<>(layer(false).bakeRoot())) : full;
    }

    static LayerDefinition layer(boolean emptyCaps) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The strap cubes shrink a little more than the cheek pieces.
        CubeDeformation strap = new CubeDeformation(-0.2F), cheek = new CubeDeformation(-0.15F);
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4, -7, -5, 8, 7, 1, new CubeDeformation(0.25F)) // face plate
                .texOffs(18, 0).addBox(-3.5F, -6.5F, -6, 3, 3, 1).texOffs(18, 0).addBox(0.5F, -6.5F, -6, 3, 3, 1) // eyepieces
                .texOffs(26, 0).addBox(-1.5F, -3.5F, -7, 3, 3, 2).texOffs(36, 0).addBox(-1, -3, -8, 2, 2, 1) // snout
                .texOffs(28, 8).addBox(3.75F, -7, -4, 1, 7, 3, cheek).mirror()
                .texOffs(28, 8).addBox(-4.75F, -7, -4, 1, 7, 3, cheek).mirror(false)
                .texOffs(0, 18).addBox(3.75F, -6.5F, -3.5F, 1, 1, 8, strap).texOffs(0, 18).addBox(-4.75F, -6.5F, -3.5F, 1, 1, 8, strap) // top side straps
                .texOffs(0, 18).addBox(3.75F, -2, -3.5F, 1, 1, 8, strap).texOffs(0, 18).addBox(-4.75F, -2, -3.5F, 1, 1, 8, strap) // bottom side straps
                .texOffs(18, 18).addBox(-4.5F, -6.5F, 3.75F, 9, 1, 1, strap).texOffs(18, 18).addBox(-4.5F, -2, 3.75F, 9, 1, 1, strap) // rear straps
                .texOffs(18, 18).addBox(-4.5F, -8.75F, -0.5F, 9, 1, 1, strap) // the strap over the crown
                .texOffs(50, 0).addBox(3.75F, -8.5F, -0.5F, 1, 3, 1, strap).texOffs(50, 0).addBox(-4.75F, -8.5F, -0.5F, 1, 3, 1, strap) // the crown strap's ends
                .texOffs(42, 0).addBox(-1.5F, -7, 3.75F, 3, 6, 1, new CubeDeformation(-0.1F)), // back plate
            PartPose.ZERO);
        // Both canisters share one cube list; the outer cap shows full or empty.
        CubeListBuilder filter = CubeListBuilder.create()
            .texOffs(0, CAP_V).addBox(-1.5F, -1.5F, -3, 3, 3, 3, new CubeDeformation(-0.35F))
            .texOffs(emptyCaps ? CAP_EMPTY_U : CAP_FULL_U, CAP_V).addBox(-1.5F, -1.5F, -3.5F, 3, 3, 1, new CubeDeformation(-0.1F));
        // Tilted down and yawed outward, mirrored on each side.
        root.getChild("head").addOrReplaceChild("left_filter", filter, PartPose.offsetAndRotation(FILTER_X, -1.5F, -5, FILTER_DOWN, -FILTER_OUT, 0));
        root.getChild("head").addOrReplaceChild("right_filter", filter, PartPose.offsetAndRotation(-FILTER_X, -1.5F, -5, FILTER_DOWN, FILTER_OUT, 0));
        // HumanoidModel needs these parts; they stay empty so only the mask is drawn.
        for (String part : new String[] {"hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
        }
        // The texture offsets above must fit within this 64×32 texture.
        return LayerDefinition.create(mesh, TEX_W, TEX_H);
    }
}
