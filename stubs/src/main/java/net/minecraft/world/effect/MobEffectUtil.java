// Stands in for the host's MobEffectUtil.
package net.minecraft.world.effect;

public class MobEffectUtil {
}
