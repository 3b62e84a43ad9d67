package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGuardianEntity;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.common.EffectCures;

import org.jetbrains.annotations.Nullable;

/**
 * The acidic sap effect: a harmful effect that deals damage every few ticks, plus the
 * short stuck-in-sap effect. A stuck body cannot place blocks and its direct hits deal
 * half damage. Drinking milk halves the remaining sap instead of clearing it.
 */
public final class AcidicSap {
    /**
     * effect() and stuckEffect() look these keys up and throw if they are not registered.
     */
    public static final ResourceKey<MobEffect> EFFECT =
            ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("acidic_sap"));
    /** The short stuck-in-sap effect, refreshed by {@link #stick}. */
    public static final ResourceKey<MobEffect> STUCK_EFFECT =
            ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("stuck_in_sap"));
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ObriRoMod.id("acidic_sap"));

    public static final int COLOR = 0x8F9A36;
    public static final int STUCK_COLOR = 0x55582A;
    /** Damage multiplier for direct hits dealt by a stuck attacker. */
    public static final float HIT_DAMAGE = 0.5F;
    /**
     * Length of one stuck application. stick() refreshes it once the remaining time drops to 8
     * ticks or fewer.
     */
    public static final int STUCK_TICKS = 10;
    public static final Sap SAP_EFFECT = new Sap();
    public static final Stuck STUCK = new Stuck();

    /** Configured dose length in seconds. */
    public static int seconds() {
        return ColonyConfig.get(ColonyConfig.ACIDIC_SAP_SECONDS);
    }

    /** Damage interval in ticks, at least 1. */
    public static int everyTicks() {
        // The floor of 1 keeps the modulo in shouldApplyEffectTickThisTick from dividing by zero.
        return Math.max(1, ColonyConfig.get(ColonyConfig.ACIDIC_SAP_EVERY_TICKS));
    }

    /**
     * A configured value of zero or less turns off sap damage, because applyEffectTick skips it.
     */
    public static float damage() {
        return (float) ColonyConfig.get(ColonyConfig.ACIDIC_SAP_DAMAGE);
    }

    public static Holder<MobEffect> effect() {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
    }

    public static Holder<MobEffect> stuckEffect() {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(STUCK_EFFECT);
    }

    /** Apply or refresh a dose; true only when the body changed. */
    public static boolean dose(LivingEntity body) {
        // Seconds become ticks, e.g. 15 s gives 300 ticks, at amplifier 0 with particles and icon
        // shown.
        return body.addEffect(new MobEffectInstance(effect(), seconds() * 20, 0, false, true, true));
    }

    public static boolean has(LivingEntity body) {
        return body.hasEffect(effect());
    }

    public static DamageSource source(ServerLevel level) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DAMAGE));
    }

    /**
     * Drinking milk halves the remaining sap rather than clearing it. Server side only;
     * returns whether the body had sap.
     */
    public static boolean drankMilk(LivingEntity body) {
        if (body.level().isClientSide) return false;
        MobEffectInstance running = body.getEffect(effect());
        if (running == null) return false;
        // Integer halving: 301 ticks leave 150, and 1 tick leaves 0. An infinite duration of -1
        // also halves to 0, so the sap ends.
        int half = running.getDuration() / 2;
        // The old effect is removed first because adding a shorter one at the same amplifier would
        // not replace the longer running one.
        body.removeEffect(effect());
        if (half > 0) {
            body.addEffect(new MobEffectInstance(effect(), half, running.getAmplifier(),
                    running.isAmbient(), running.isVisible(), running.showIcon()));
        }
        return true;
    }

    /** Applies or refreshes the stuck-in-sap effect, without particles. */
    public static void stick(LivingEntity body) {
        MobEffectInstance running = body.getEffect(stuckEffect());
        // Because of this early return, a caller running every tick re-adds the effect only about
        // every other tick.
        if (running != null && running.getDuration() > STUCK_TICKS - 2) return;  // still fresh
        // Not ambient and no particles, but the icon is still shown.
        body.addEffect(new MobEffectInstance(stuckEffect(), STUCK_TICKS, 0, false, false, true));
    }

    public static boolean stuck(@Nullable Entity body) {
        return body instanceof LivingEntity living && living.hasEffect(stuckEffect());
    }

    /** Placement rule: stuck and pinned bodies both refuse block placement. */
    public static boolean placeBlocked(@Nullable Entity placer) {
        return stuck(placer)
                || (placer instanceof LivingEntity living
                        && CoreGuardianEntity.pinnedBy(living) != null);
    }

    /** A stuck living attacker's direct hits deal half damage. */
    public static float hitDamage(@Nullable Entity attacker, DamageSource source, float amount) {
        // The direct-entity check keeps indirect damage such as projectiles at full strength. A
        // direct hit of 6 drops to 3.
        return attacker instanceof LivingEntity body
                && source.getDirectEntity() == attacker
                && stuck(body)
                ? amount * HIT_DAMAGE : amount;
    }

    /** Marker effect; its presence is what {@link #stuck} checks. */
    public static final class Stuck extends MobEffect {
        Stuck() {
            super(MobEffectCategory.HARMFUL, STUCK_COLOR);
        }
    }

    /** Damage over time, scaled by amplifier. */
    public static final class Sap extends MobEffect {
        Sap() {
            super(MobEffectCategory.HARMFUL, COLOR);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Infinite durations (-1) never tick. With an interval of 20, damage lands at 300,
            // 280, 260 and so on.
            return duration > 0 && duration % everyTicks() == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity body, int amplifier) {
            if (body.level() instanceof ServerLevel level && damage() > 0f) {
                // Damage 2 at amplifier 1 deals 4.
                body.hurt(source(level), damage() * (amplifier + 1));
            }
            // Returning true keeps the effect running after each damage tick.
            return true;
        }

        // Only the totem cure applies; milk is handled by drankMilk.
        @Override
        public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) {
            // Milk is left out so the default milk cure cannot clear sap; drankMilk halves it
            // instead.
            cures.add(EffectCures.PROTECTED_BY_TOTEM);
        }
    }

    private AcidicSap() {
    }
}
