package dev.obriro.colony;

import dev.obriro.config.ColonyConfig;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** Rules for bodies that meet the spores of the companion mod. */
public final class SporeRules {
    private SporeRules() {}

    /**
     * Whether the body died of spores (such deaths keep their drops): the damage that killed it,
     * or an effect it carried, comes from the companion mod.
     */
    public static boolean sporesDeath(LivingEntity body) {
        String spore = ColonyConfig.string(ColonyConfig.SPORE_MOD_ID);
        if (spore.isBlank()) {
            return false;
        }
        DamageSource last = body.getLastDamageSource();
        if (last != null && last.typeHolder().unwrapKey()
                .map(key -> spore.equals(key.location().getNamespace())).orElse(false)) {
            return true;
        }
        for (MobEffectInstance effect : body.getActiveEffects()) {
            if (effect.getEffect().unwrapKey().map(key -> spore.equals(key.location().getNamespace())).orElse(false)) {
                return true;
            }
        }
        return false;
    }
}
