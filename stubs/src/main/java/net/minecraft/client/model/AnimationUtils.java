// Stands in for the host's AnimationUtils.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class AnimationUtils {
    /** The idle sway of a hanging arm; scale is 1 for the right arm and -1 for the left. */
    public static void bobModelPart(ModelPart part, float ageInTicks, float scale) {
        part.zRot += scale * ((float) Math.cos(ageInTicks * 0.09f) * 0.05f + 0.05f);
        part.xRot += scale * (float) Math.sin(ageInTicks * 0.067f) * 0.05f;
    }

    /** Both arms held out in front, swinging a little with the attack and the idle bob. */
    public static void animateZombieArms(ModelPart leftArm, ModelPart rightArm, boolean aggressive,
                                         float attackTime, float ageInTicks) {
        float swing = (float) Math.sin(attackTime * Math.PI);
        float lift = (float) Math.sin((1.0f - (1.0f - attackTime) * (1.0f - attackTime)) * Math.PI);
        rightArm.zRot = leftArm.zRot = 0.0f;
        rightArm.yRot = -(0.1f - swing * 0.6f);
        leftArm.yRot = 0.1f - swing * 0.6f;
        float raised = (float) -Math.PI / (aggressive ? 1.5f : 2.25f);
        rightArm.xRot = leftArm.xRot = raised + swing * 1.2f - lift * 0.4f;
        bobModelPart(rightArm, ageInTicks, 1.0f);
        bobModelPart(leftArm, ageInTicks, -1.0f);
    }
}
