// Stands in for the host's HumanoidModel.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::entityCutoutNoCull);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    /** The plain humanoid: 8x8x8 head, 8x12x4 body, 4x12x4 limbs. */
    public static MeshDefinition createMesh(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, grow.extend(0.5f)),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4, grow),
                PartPose.offset(-5, 2 + yOffset, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1, -2, -2, 4, 12, 4, grow),
                PartPose.offset(5, 2 + yOffset, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, 12, 4, grow),
                PartPose.offset(-1.9f, 12 + yOffset, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2, 0, -2, 4, 12, 4, grow),
                PartPose.offset(1.9f, 12 + yOffset, 0));
        return mesh;
    }

    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        // Draws every part at full size even when young is set, where the game scales and shifts
        // the head and body parts of a young entity.
        for (ModelPart part : headParts()) part.render(pose, out, light, overlay, color);
        for (ModelPart part : bodyParts()) part.render(pose, out, light, overlay, color);
    }

    /** Head follows the look; arms and legs swing with the walk; riding, held-item, bow and crouch poses on top. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        float toRad = (float) Math.PI / 180.0f;
        head.yRot = netHeadYaw * toRad;
        head.xRot = headPitch * toRad;
        body.yRot = 0.0f;
        rightArm.xRot = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * limbSwingAmount;
        leftArm.xRot = (float) Math.cos(limbSwing * 0.6662f) * limbSwingAmount;
        rightArm.yRot = leftArm.yRot = rightArm.zRot = leftArm.zRot = 0.0f;
        rightLeg.xRot = (float) Math.cos(limbSwing * 0.6662f) * 1.4f * limbSwingAmount;
        leftLeg.xRot = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * 1.4f * limbSwingAmount;
        rightLeg.yRot = leftLeg.yRot = 0.0f;
        poseArms();
        setupAttackAnimation(entity, ageInTicks);
        poseCrouch();
        hat.copyFrom(head);
    }

    /** Riding lifts arms and legs; a held item or a drawn bow raises the arm. */
    private void poseArms() {
        // Riding only pitches the legs here, where the game also splays them with a small yaw and
        // roll.
        if (riding) {
            rightArm.xRot -= 0.62831855f;
            leftArm.xRot -= 0.62831855f;
            rightLeg.xRot = leftLeg.xRot = -1.4137167f;
        }
        if (rightArmPose == ArmPose.ITEM) rightArm.xRot = rightArm.xRot * 0.5f - 0.31415927f;
        if (leftArmPose == ArmPose.ITEM) leftArm.xRot = leftArm.xRot * 0.5f - 0.31415927f;
        // A bow in either hand takes the right-hand bow pose, where the game mirrors it for a
        // left-hand bow; the BLOCK, crossbow, spear, spyglass, horn and brush poses move no arm
        // here at all.
        if (rightArmPose == ArmPose.BOW_AND_ARROW || leftArmPose == ArmPose.BOW_AND_ARROW) {
            rightArm.yRot = -0.1f + head.yRot;
            leftArm.yRot = 0.1f + head.yRot + 0.4f;
            rightArm.xRot = leftArm.xRot = -(float) Math.PI / 2 + head.xRot;
        }
    }

    /** Parts go back to where they were built, then a crouch bends the body and lowers the head and arms. */
    private void poseCrouch() {
        for (ModelPart part : List.of(head, body, rightArm, leftArm, rightLeg, leftLeg)) {
            PartPose rest = part.getInitialPose();
            part.setPos(rest.x, rest.y, rest.z);
        }
        // Crouching leaves arm pitch as it is, where the game also tilts both arms forward.
        body.xRot = crouching ? 0.5f : 0.0f;
        if (!crouching) return;
        body.y += 3.2f;
        head.y += 4.2f;
        rightArm.y += 3.2f;
        leftArm.y += 3.2f;
        rightLeg.y += 0.2f;
        leftLeg.y += 0.2f;
        rightLeg.z += 4.0f;
        leftLeg.z += 4.0f;
    }

    /** The main arm's swing while {@link #attackTime} runs from 0 to 1. */
    protected void setupAttackAnimation(T entity, float ageInTicks) {
        // Always swings the right arm and keeps the shoulders in place, where the game swings the
        // entity's attack arm, mirrors the body turn for a left one and moves the shoulders with
        // it.
        if (attackTime <= 0.0f) return;
        body.yRot = (float) Math.sin(Math.sqrt(attackTime) * Math.PI * 2) * 0.2f;
        rightArm.yRot += body.yRot;
        leftArm.yRot += body.yRot;
        float swing = 1.0f - attackTime;
        swing = 1.0f - swing * swing * swing * swing;
        rightArm.xRot -= (float) Math.sin(swing * Math.PI) * 1.2f + (float) Math.sin(attackTime * Math.PI) * 0.75f;
        rightArm.zRot += (float) Math.sin(attackTime * Math.PI) * -0.4f;
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        other.leftArmPose = leftArmPose;
        other.rightArmPose = rightArmPose;
        other.crouching = crouching;
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        head.visible = hat.visible = body.visible = visible;
        rightArm.visible = leftArm.visible = rightLeg.visible = leftLeg.visible = visible;
    }

    @Override
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        (arm == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(pose);
    }

    @Override
    public ModelPart getHead() {
        return head;
    }

    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH
    }
}
