// Stands in for the host's MobEffectUtil.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    public static Component formatDuration(MobEffectInstance effect, float durationFactor, float ticksPerSecond) {
        if (effect.isInfiniteDuration()) return Component.translatable("effect.duration.infinite");
        int seconds = Mth.floor(effect.getDuration() * durationFactor / ticksPerSecond);
        // No hours field, unlike the host past one hour.
        return Component.literal(String.format("%d:%02d", seconds / 60, seconds % 60));
    }
}
