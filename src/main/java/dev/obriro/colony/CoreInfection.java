/*
 * Applies the Mites' infection, a harmful effect that deals its configured total damage in equal
 * doses every 20 ticks and gives nausea if the body survives. infect adds the effect and marks the
 * body with the core that caused it, and the effect's ticks call dose. On death, diedOfMites reads
 * that mark to lay a carcass for the matching core, or a lone carcass if no core matches. A
 * bounded list of recent deaths and a weak set of bodies that refused the effect are shared by all
 * levels.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.EffectCure;

import org.jetbrains.annotations.Nullable;

public final class CoreInfection {

    public static final ResourceKey<MobEffect> EFFECT = ResourceKey.create(Registries.MOB_EFFECT,
            ObriRoMod.id("mite_infection"));
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ObriRoMod.id("mite_infection"));
    public static final int DOSE_TICKS = 20;
    public static final int NAUSEA_TICKS = 20;

    public static final int NAUSEA_AMPLIFIER = 255;
    public static final String MARK = "core_colony_mite_infection";

    public static final int COLOR = 0xD43CF5;

    public static float total() {
        return (float) ColonyConfig.get(ColonyConfig.INFECTION_DAMAGE);
    }

    public static int ticks() {

        return ColonyConfig.ticks(ColonyConfig.INFECTION_SECONDS);
    }

    /**
     * Uses integer division: 200 ticks give 10 doses, and a total of 20 then gives 2.0 damage per
     * dose.
     */
    public static int doses() {
        return ticks() / DOSE_TICKS;
    }

    public static float dose() {
        return total() / doses();
    }

    private static final Deque<UUID> RECENT = new ArrayDeque<>();
    private static final int RECENT_MAX = 256;
    private CoreInfection() {}

    public static Holder<MobEffect> effect() {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
    }

    public static boolean infected(LivingEntity body) {
        return body.hasEffect(effect());
    }

    /**
     * Holds bodies whose addEffect returned false; the weak keys let unloaded entities drop out.
     */
    private static final Set<LivingEntity> REFUSED = Collections.newSetFromMap(
            new WeakHashMap<>());

    public static boolean refuses(LivingEntity body) {
        return REFUSED.contains(body);
    }

    public static boolean canInfect(LivingEntity body) {
        // canBeAffected is asked with a test instance that has the full duration.
        return !infected(body)
                && body.canBeAffected(new MobEffectInstance(effect(), ticks()));
    }

    public static boolean infect(LivingEntity body, @Nullable CoreBlockEntity core) {
        if (!canInfect(body)) return false;
        // The effect is added as not ambient, with particles and icon shown; if addEffect still
        // refuses it, the body is remembered so that refuses reports it.
        if (!body.addEffect(new MobEffectInstance(effect(), ticks(), 0, false, true, true))) {

            REFUSED.add(body);
            return false;
        }
        // The mark is written even without a core, but it then holds no position, so colonyOf
        // returns null.
        CompoundTag mark = new CompoundTag();
        if (core != null) {
            mark.putLong("core", core.getBlockPos().asLong());
            mark.putUUID("coreId", core.coreId());
        }
        body.getPersistentData().put(MARK, mark);
        return true;
    }

    public static @Nullable BlockPos colonyOf(LivingEntity body) {
        CompoundTag data = body.getPersistentData();
        if (!data.contains(MARK, Tag.TAG_COMPOUND)) return null;
        CompoundTag mark = data.getCompound(MARK);
        return mark.contains("core", Tag.TAG_LONG) ? BlockPos.of(mark.getLong("core")) : null;
    }

    public static DamageSource source(ServerLevel level) {
        return new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE));
    }

    static void dose(ServerLevel level, LivingEntity body) {
        MobEffectInstance running = body.getEffect(effect());
        // Read before the hurt: the dose at remaining duration 1 is the last one, and only that
        // dose can end with nausea.
        boolean last = running == null || running.getDuration() <= 1;
        body.hurt(source(level), dose());
        // Only a body that survives the final dose gets nausea and loses the mark, so a later
        // death is not traced back to this colony.
        if (last && body.isAlive()) {

            body.addEffect(new MobEffectInstance(MobEffects.CONFUSION, NAUSEA_TICKS, NAUSEA_AMPLIFIER));
            body.getPersistentData().remove(MARK);
            ObriRoMod.LOGGER.info("A {} at {} lived through the Mites' infection: Nausea for a second",
                    body.getType().toShortString(), body.blockPosition().toShortString());
        }
    }

    public static void diedOfMites(LivingEntity body, DamageSource source) {
        if (!(body.level() instanceof ServerLevel level)) return;
        BlockPos colony = colonyOf(body);
        CompoundTag mark = body.getPersistentData().getCompound(MARK);
        UUID coreId = mark.hasUUID("coreId") ? mark.getUUID("coreId") : null;
        body.getPersistentData().remove(MARK);
        // Recent deaths are kept as body UUIDs, with the oldest dropped beyond 256;
        // diedOfMitesLately searches this list.
        RECENT.addLast(body.getUUID());
        while (RECENT.size() > RECENT_MAX) RECENT.removeFirst();

        // The colony's core counts only if its chunk is loaded, the block there is a core, and its
        // id matches whenever an id was recorded.
        CoreBlockEntity core = colony != null && level.hasChunkAt(colony)
                && level.getBlockEntity(colony) instanceof CoreBlockEntity found
                && (coreId == null || coreId.equals(found.coreId()))
                ? found : null;

        BlockPos carcass = core != null
                ? core.carcasses().form(core, level, body)
                : ColonyCarcasses.layAlone(level, body);
        ObriRoMod.LOGGER.info("A {} died with the Mites' infection at {} (the colony at {}): {}",
                body.getType().toShortString(), body.blockPosition().toShortString(),
                colony == null ? "?" : colony.toShortString(),
                carcass == null ? "no room for a carcass"
                        : (core == null ? "a carcass of no colony at " : "its Infected Carcass at ")
                + carcass.toShortString());
    }

    public static boolean diedOfMitesLately(UUID body) {
        return RECENT.contains(body);
    }

    public static final class Infection extends MobEffect {

        public Infection() {
            super(MobEffectCategory.HARMFUL, COLOR);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // With 200 ticks of effect, doses fall at remaining durations 181, 161, … 21 and 1:
            // ten in all, matching doses().
            return duration > 0 && (duration - 1) % DOSE_TICKS == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity body, int amplifier) {
            if (body.level() instanceof ServerLevel level) dose(level, body);
            // Returning true keeps the effect running after each dose.
            return true;
        }

        @Override
        public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) {}
    }
}
