// Stands in for the host's HumanoidArm.
package net.minecraft.world.entity;

public class HumanoidArm {
}
