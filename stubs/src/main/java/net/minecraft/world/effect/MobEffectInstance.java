// Stands in for the host's MobEffectInstance.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
