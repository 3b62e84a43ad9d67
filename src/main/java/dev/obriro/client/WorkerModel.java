/*
 * Builds a worker mesh with a wide body that carries both arms as children, and two legs hung from
 * the root. setupAnim clears every pose and then applies a walking swing. An offering held up
 * overrides that swing; otherwise held items, the attack swing and an idle bob adjust it in turn.
 * translateToHand follows the same body-then-arm chain so that held items move with the body's
 * turn.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyOffering;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/** The worker: a body with both arms as its children, and two long legs. */
public final class WorkerModel extends HierarchicalModel<CoreWorkerEntity> implements ArmedModel {
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    /**
     * The part names here must match those given in createBodyLayer.
     */
    public WorkerModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The layer for {@link WorkerRenderer#WORKER_LAYER}. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // A 16 px body from y -6 to 8 on 16 px legs; the plant parts sit on these bounds.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-8.0f, -6.0f, -8.0f, 16.0f, 14.0f, 16.0f), PartPose.ZERO);
        // Arm offsets are measured from the body, since the arms are its children. At x = ±10 each
        // 4 px arm spans 9 to 13 px from the middle, one pixel clear of the body's ±8 sides.
        body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(0, 30).addBox(-3.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f), PartPose.offset(-10.0f, -3.0f, 0.0f));
        body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(16, 30).addBox(-1.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f), PartPose.offset(10.0f, -3.0f, 0.0f));
        // The legs hang from the body's bottom edge at y 8, and their 16 px reach ends at y 24.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(32, 30).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 16.0f, 4.0f), PartPose.offset(-4.0f, 8.0f, 0.0f));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(48, 30).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 16.0f, 4.0f), PartPose.offset(4.0f, 8.0f, 0.0f));
        // The body's 16x14x16 box covers texture u 0 to 64 and v 0 to 30, which is why the limbs
        // start at v 30. Each 4-wide limb box takes 16 px of width, and the four of them fill that
        // row.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    public ModelPart body() {
        return body;
    }

    public ModelPart rightArm() {
        return rightArm;
    }

    public ModelPart leftArm() {
        return leftArm;
    }

    public ModelPart rightLeg() {
        return rightLeg;
    }

    public ModelPart leftLeg() {
        return leftLeg;
    }

    @Override
    public void setupAnim(CoreWorkerEntity worker, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Parts set only in some branches, such as body.yRot during an attack, would otherwise
        // keep last frame's angle.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Each leg swings opposite the other, and each arm swings opposite its own side's leg. All
        // of these scale with limbSwingAmount, so a worker standing still keeps them at zero.
        rightLeg.xRot = Mth.cos(limbSwing * 0.6662f) * 1.4f * limbSwingAmount;
        leftLeg.xRot = Mth.cos(limbSwing * 0.6662f + Mth.PI) * 1.4f * limbSwingAmount;
        rightArm.xRot = Mth.cos(limbSwing * 0.6662f + Mth.PI) * limbSwingAmount;
        leftArm.xRot = Mth.cos(limbSwing * 0.6662f) * limbSwingAmount;
        // This early return skips the held-item, attack and bob steps.
        if (ColonyOffering.holdingUp(worker)) {
            // Both arms held up over the body, the offering between them.
            rightArm.xRot = -Mth.PI * 0.85f;
            leftArm.xRot = -Mth.PI * 0.85f;
            return;
        }
        // A held item halves the swing and raises the arm a little, as on the brute.
        if (!worker.getMainHandItem().isEmpty()) rightArm.xRot = rightArm.xRot * 0.5f - 0.31415927f;
        if (!worker.getOffhandItem().isEmpty()) leftArm.xRot = leftArm.xRot * 0.5f - 0.31415927f;
        if (attackTime > 0.0f) {
            // The attack swing brings the right arm down from above.
            float swing = Mth.sin(Mth.sqrt(attackTime) * Mth.PI);
            rightArm.xRot -= swing * 1.2f;
            body.yRot = Mth.sin(Mth.sqrt(attackTime) * Mth.TWO_PI) * 0.2f;
        }
        // The opposite signs make the two arms bob as mirror images.
        AnimationUtils.bobModelPart(rightArm, ageInTicks, 1.0f);
        AnimationUtils.bobModelPart(leftArm, ageInTicks, -1.0f);
    }

    /** Through the body first, as the arms are its children. */
    @Override
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        // Skipping the body transform would place the item without the body's attack twist.
        body.translateAndRotate(pose);
        (arm == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(pose);
    }
}
