package dev.obriro.client;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Zombie;

/** Zombie model whose arms swing with the walk instead of being held out in front. */
public final class BruteModel extends ZombieModel<Zombie> {
    public BruteModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(Zombie brute, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(brute, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Replace the zombie's raised arms with a walking swing, then reapply riding, held-item,
        // attack and idle-bob poses on top.
        rightArm.xRot = Mth.cos(limbSwing * 0.6662f + Mth.PI) * limbSwingAmount;
        leftArm.xRot = Mth.cos(limbSwing * 0.6662f) * limbSwingAmount;
        // Clearing yRot and zRot drops the zombie's outstretched-arm pose set by super.
        rightArm.yRot = 0.0f;
        leftArm.yRot = 0.0f;
        rightArm.zRot = 0.0f;
        leftArm.zRot = 0.0f;
        if (riding) {
            // When riding, both arms tilt forward by PI/5 (36 degrees).
            rightArm.xRot += -0.62831855f;
            leftArm.xRot += -0.62831855f;
        }
        // Holding an item halves the swing and raises the arm by PI/10 (18 degrees).
        if (rightArmPose == ArmPose.ITEM) rightArm.xRot = rightArm.xRot * 0.5f - 0.31415927f;
        if (leftArmPose == ArmPose.ITEM) leftArm.xRot = leftArm.xRot * 0.5f - 0.31415927f;
        // The attack swing and idle bob go last so they add on top of the walk pose.
        setupAttackAnimation(brute, ageInTicks);
        AnimationUtils.bobModelPart(rightArm, ageInTicks, 1.0f);
        AnimationUtils.bobModelPart(leftArm, ageInTicks, -1.0f);
    }
}
