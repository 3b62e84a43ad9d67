// Stands in for the host's SkeletonModel.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

public class SkeletonModel<T extends Mob> extends HumanoidModel<T> {
    public SkeletonModel(ModelPart root) {
        super(root);
    }

    /** An aggressive skeleton with a bow in hand draws it with the main arm; any other held item is just held. */
    @Override
    public void prepareMobModel(T mob, float limbSwing, float limbSwingAmount, float partialTick) {
        rightArmPose = ArmPose.EMPTY;
        leftArmPose = ArmPose.EMPTY;
        ItemStack held = mob.getItemInHand(InteractionHand.MAIN_HAND);
        if (held.isEmpty()) return;
        ArmPose pose = held.getItem() instanceof BowItem && mob.isAggressive() ? ArmPose.BOW_AND_ARROW : ArmPose.ITEM;
        if (mob.getMainArm() == HumanoidArm.RIGHT) rightArmPose = pose;
        else leftArmPose = pose;
    }
}
