package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.HumanoidArm;

/** The worker: a body with both arms as its children, and two long legs. */
public final class WorkerModel extends HierarchicalModel<CoreWorkerEntity> implements ArmedModel {
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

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
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    /** Through the body first, as the arms are its children. */
    @Override
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        throw new UnsupportedOperationException("not written yet");
    }
}
