// Stands in for the host's MobEffects.
package net.minecraft.world.effect;

public class MobEffects {
}
