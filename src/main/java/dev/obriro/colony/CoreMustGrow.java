package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.item.GasMaskItem;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.common.EffectCures;

import org.jetbrains.annotations.Nullable;

/**
 * The Core Must Grow: past a grace period of colony breath a living body gets
 * this effect. {@link #GROWTH_EFFECT} ticks once a second, hurting rooted bodies
 * (config {@code growth_damage}). A mob dying with it becomes a thrall of the
 * marking colony, or a tree when the colony is at its thrall cap; a player
 * dying of it leaves a carcass at the marking core, or alone when no core is
 * found. {@link #HIDDEN_EFFECT} kills its bearer when it runs out.
 */
public final class CoreMustGrow {
    public static final ResourceKey<MobEffect> EFFECT =
            ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("core_must_grow"));
    /** Hidden timer that kills its bearer on its last tick. */
    public static final ResourceKey<MobEffect> HIDDEN = ResourceKey.create(Registries.MOB_EFFECT,
            ObriRoMod.id("core_must_grow_hidden"));
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ObriRoMod.id("core_must_grow"));
    public static final Growth GROWTH_EFFECT = new Growth();
    public static final Hidden HIDDEN_EFFECT = new Hidden();
    public static final String MARK = "core_colony_must_grow";
    public static final String SEEDED_UNTIL = "core_colony_seeded_until";
    public static final int COLOR = 0x5E8C31;
    /** Ticks in a second. */
    static final int SECOND = 20;

    /** Test-only override of the seeded duration in seconds; null uses the config. */
    private static volatile Integer seededSecondsForTests;

    private CoreMustGrow() {}

    /** Seconds of breath before the effect is first given. */
    public static int graceSeconds() {
        return ColonyConfig.get(ColonyConfig.GROWTH_GRACE_SECONDS);
    }

    public static int rewardedGraceSeconds() {
        return ColonyConfig.get(ColonyConfig.GROWTH_GRACE_REWARDED_SECONDS);
    }

    public static int graceSeconds(@Nullable CoreBlockEntity core) {
        // A core with quick miasma grants the rewarded grace instead.
        return core != null && core.biomass().quickMiasma()
                ? rewardedGraceSeconds() : graceSeconds();
    }

    /** How long the effect runs when first given. */
    public static int growthTicks() {
        return ColonyConfig.ticks(ColonyConfig.GROWTH_SECONDS);
    }

    /** Fresh breath past the grace period renews this often. */
    public static int renewEverySeconds() {
        // At least 1, so the renewal modulo in breathe never divides by zero.
        return Math.max(1, ColonyConfig.get(ColonyConfig.GROWTH_RENEW_EVERY_SECONDS));
    }

    /** ...and adds this much to the timer on each renewal. */
    public static int renewAddTicks() {
        return ColonyConfig.ticks(ColonyConfig.GROWTH_RENEW_ADD_SECONDS);
    }

    /** Damage per second while rooted; zero disables it. */
    public static float growthDamage() {
        return (float) ColonyConfig.get(ColonyConfig.GROWTH_DAMAGE);
    }

    /** How long the opening mercy lasts, in ticks: the test override or the config. */
    public static int seededTicks() {
        Integer forTests = seededSecondsForTests;
        // Read once so both branches use the same value; 30 seconds gives 600 ticks.
        return forTests != null ? forTests * SECOND
                : ColonyConfig.ticks(ColonyConfig.GROWTH_SEEDED_SECONDS);
    }

    /** Test-only: pin the seeded duration, null to use config. */
    public static void seededSecondsForTests(@Nullable Integer seconds) {
        seededSecondsForTests = seconds;
    }

    /** True only after the opening mercy has ended for the living body. */
    public static boolean rooted(ServerLevel level, LivingEntity body) {
        // getLong returns 0 for a missing key, so a body with no seeded time counts as rooted.
        return level.getGameTime()
                >= body.getPersistentData().getLong(SEEDED_UNTIL);
    }

    public static Holder<MobEffect> effect() {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
    }

    public static Holder<MobEffect> hidden() {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(HIDDEN);
    }

    public static boolean has(LivingEntity body) {
        return body.hasEffect(effect());
    }

    /** True while the hidden timer runs. */
    public static boolean hasHidden(LivingEntity body) {
        return body.hasEffect(hidden());
    }

    public static DamageSource source(ServerLevel level) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DAMAGE));
    }

    /**
     * May this living body take the breath at all?  Only living mobs and
     * players in survival, never invulnerable ones, the colony's own folk,
     * tied bodies or thralls.
     */
    public static boolean breathes(LivingEntity body) {
        if (!(body instanceof Mob) && !(body instanceof Player)) return false;
        // CoreLinked bodies are the colony's own and never breathe it.
        if (!body.isAlive() || body.isInvulnerable() || body instanceof CoreLinked) return false;
        if (body instanceof Player player && (player.isCreative() || player.isSpectator()))
            return false;
        if (ColonyCarry.isTied(body) || ColonyThralls.is(body)) return false;
        // Asks the body itself, so its effect immunities still apply.
        return body.canBeAffected(new MobEffectInstance(effect(), 20));
    }

    /**
     * One second of breath: nausea always, the effect only past the grace
     * period — given once, then renewed periodically.  A gas mask blocks it all.
     */
    public static void breathe(LivingEntity body, @Nullable CoreBlockEntity core, int seconds) {
        if (GasMaskItem.wornIn(body)) return;
        ColonyMiasmaWarnings.nausea(body, seconds);
        int grace = graceSeconds(core);
        // With grace 10 and renew 5: second 10 gives the effect, 15 and 20 renew, and other
        // seconds give nothing.
        if (seconds < grace) return;
        MobEffectInstance running = body.getEffect(effect());
        int left = running == null ? 0 : running.getDuration();
        if (seconds == grace) give(body, core, Math.max(left, growthTicks()));
        else if ((seconds - grace) % renewEverySeconds() == 0)
            give(body, core, Math.max(left, growthTicks()) + renewAddTicks());
    }

    /**
     * Gives the effect — never shortens a running one — and marks the body with
     * the feeding core's position and identity.  The opening mercy is measured
     * from the first giving only.
     */
    public static void give(LivingEntity body, @Nullable CoreBlockEntity core,
            int ticks) {
        MobEffectInstance running = body.getEffect(effect());
        // A running effect is never shortened.
        if (running != null && running.getDuration() >= ticks) return;
        // The mercy window is set whenever no effect is running. A body whose effect ran out gets
        // a fresh window.
        if (running == null && body.level() instanceof ServerLevel level) {
            if (seededTicks() > 0) {
                body.getPersistentData().putLong(SEEDED_UNTIL,
                        level.getGameTime() + seededTicks());
            } else {
                // With no mercy configured, the body is rooted at once.
                body.getPersistentData().remove(SEEDED_UNTIL);
            }
        }
        body.addEffect(new MobEffectInstance(effect(), ticks, 0, false, true, true));
        // The latest feeding core overwrites the mark. A null core leaves any earlier mark in
        // place.
        if (core != null) {
            CompoundTag mark = new CompoundTag();
            mark.putLong("core", core.getBlockPos().asLong());
            mark.putUUID("coreId", core.coreId());
            body.getPersistentData().put(MARK, mark);
        }
        // The player senses it only when the effect starts, not on renewals.
        if (running == null && body instanceof ServerPlayer player
                && body.level() instanceof ServerLevel level) {
            ColonyInsanity.sense(level, player);
        }
    }

    /** The core position recorded in a body's mark, if any. */
    @Nullable
    public static BlockPos colonyOf(LivingEntity body) {
        CompoundTag data = body.getPersistentData();
        if (!data.contains(MARK, Tag.TAG_COMPOUND)) return null;
        CompoundTag mark = data.getCompound(MARK);
        return mark.contains("core", Tag.TAG_LONG) ? BlockPos.of(mark.getLong("core")) : null;
    }

    /** The exact Core identity that created a living marker, if one was recorded. */
    @Nullable
    public static UUID colonyIdOf(LivingEntity body) {
        // getCompound gives an empty tag when the mark is missing, so this returns null.
        CompoundTag mark = body.getPersistentData().getCompound(MARK);
        return mark.hasUUID("coreId") ? mark.getUUID("coreId") : null;
    }

    /** Returns only the currently loaded block entity with the recorded identity. */
    @Nullable
    static CoreBlockEntity coreOf(ServerLevel level, @Nullable BlockPos pos, @Nullable UUID id) {
        // The chunk is checked first, so the lookup never loads one. A null id accepts any core at
        // the position.
        return pos != null && level.hasChunkAt(pos)
                && level.getBlockEntity(pos) instanceof CoreBlockEntity found
                && (id == null || id.equals(found.coreId())) ? found : null;
    }

    /** Whether this death is the effect's to answer. */
    private static boolean claims(LivingEntity body, DamageSource source) {
        if (!(body.level() instanceof ServerLevel) || body instanceof CoreLinked) return false;
        // Damage that bypasses invulnerability is never answered, nor is a thrall's death.
        if (!has(body) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || ColonyThralls.is(body)) return false;
        // the hidden timer's final tick is left to kill on its own
        MobEffectInstance hidden = body.getEffect(hidden());
        // The hidden timer fires at duration 1, so a death on that tick is left to it.
        return hidden == null || hidden.getDuration() > 1;
    }

    /** Would this body actually be taken if it died now? */
    static boolean takes(LivingEntity body, DamageSource source) {
        // Mirrors died without its side effects.
        if (!claims(body, source)) return false;
        if (body instanceof Player) return true;
        if (body instanceof Mob mob && ColonyThralls.mayBecome(mob)) {
            ServerLevel level = (ServerLevel) body.level();
            // A thrall below the cap, otherwise a tree if there is room.
            return ColonyThralls.aliveOf(level, colonyOf(body), colonyIdOf(body))
                    < ColonyThralls.maxAlive()
                    || ColonyThralls.treeRoom(level, colonyOf(body), colonyIdOf(body));
        }
        return false;
    }

    /**
     * May this death be answered?  Players always (through insanity); mobs
     * become thralls while their colony is below {@code thrall_max_alive},
     * otherwise a tree if one can be made, otherwise they simply die.
     */
    public static boolean died(LivingEntity body, DamageSource source) {
        if (!claims(body, source)) return false;
        ServerLevel level = (ServerLevel) body.level();
        if (body instanceof Player player) {
            ColonyInsanity.make(level, player, colonyOf(body), colonyIdOf(body));
            return true;
        }
        if (body instanceof Mob mob && ColonyThralls.mayBecome(mob)) {
            BlockPos core = colonyOf(body);
            UUID coreId = colonyIdOf(body);
            int alive = ColonyThralls.aliveOf(level, core, coreId);
            // At the cap no thrall is made. Without a tree the death goes unanswered.
            if (alive >= ColonyThralls.maxAlive()) {
                // at the thrall cap, try a tree instead
                if (ColonyThralls.treeAtOnce(level, mob, core, coreId,
                        "died with The Core Must Grow, its colony with " + alive
                                + " thralls already (thrall_max_alive)")) return true;
                ObriRoMod.LOGGER.info("A {} at {} died with The Core Must Grow: its colony has {} thralls already (thrall_max_alive) and no tree can be made for it (its trees at thrall_carcass_max, or no room), it simply dies",
                        mob.getType().toShortString(), mob.blockPosition().toShortString(), alive);
                return false;
            }
            ColonyThralls.make(level, mob, core, coreId);
            return true;
        }
        return false;
    }

    /**
     * Does this player die of the effect?  True while it or the hidden timer
     * runs, while insane, or when the damage is the effect's own.
     */
    public static boolean diesOfIt(Player player, DamageSource source) {
        // Effect damage counts even after both effects are gone.
        return has(player) || hasHidden(player) || ColonyInsanity.has(player)
                || source.is(DAMAGE);
    }

    /** Lays a carcass for a player who died of it: at the marking core, or alone. */
    public static void diedOfIt(Player player, DamageSource source) {
        if (!(player.level() instanceof ServerLevel level) || !diesOfIt(player, source)) return;
        ColonyThralls.Thrall thrall = ColonyThralls.of(player);
        BlockPos mark = colonyOf(player);
        UUID markId = colonyIdOf(player);
        // With no mark, the carcass falls back to the core the player is a thrall of.
        if (mark == null && thrall != null) {
            mark = thrall.core().orElse(null);
            markId = thrall.coreId().orElse(null);
        }
        CoreBlockEntity core = coreOf(level, mark, markId);
        // The mark is cleared whether or not a carcass forms.
        player.getPersistentData().remove(MARK);
        BlockPos carcass = core != null
                ? core.carcasses().form(core, level, player) : ColonyCarcasses.layAlone(level, player);
        ObriRoMod.LOGGER.info("{} died with The Core Must Grow at {}: {}",
                player.getName().getString(), player.blockPosition().toShortString(),
                carcass != null
                        ? (core != null ? "the colony's carcass at " : "a carcass of no colony at ")
                            + carcass.toShortString() : "no room for a carcass");
    }

    /** The visible effect, ticking once a second. */
    public static final class Growth extends MobEffect {
        Growth() {
            super(MobEffectCategory.HARMFUL, COLOR);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Fires at durations 21, 41, and so on, and at 1, so the last tick still applies. 100
            // ticks fire at 81, 61, 41, 21 and 1.
            return duration > 0 && (duration - 1) % SECOND == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity body, int amplifier) {
            if (!(body.level() instanceof ServerLevel level)) return true;
            // Hurts only when damage is configured above zero and the opening mercy is over.
            if (growthDamage() > 0 && rooted(level, body)) {
                body.hurt(source(level), growthDamage());
            }
            // Alive and has are checked again because the damage above may have killed the body or
            // removed the effect.
            if (body instanceof Mob mob && mob.isAlive() && has(mob) && !ColonyThralls.is(mob)) {
                ColonyPlayerSeek.sick(mob);
            }
            if (body instanceof ServerPlayer player && player.isAlive() && has(player)) {
                ColonyInsanity.sense(level, player);
            }
            return true;
        }

        @Override
        public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) {
            // No super call, so the default cures are replaced: only a totem removes it.
            cures.add(EffectCures.PROTECTED_BY_TOTEM);
        }
    }

    /** The hidden timer: on its last tick it kills its bearer. */
    public static final class Hidden extends MobEffect {
        Hidden() {
            super(MobEffectCategory.HARMFUL, COLOR);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Acts once, on the final tick only.
            return duration == 1;
        }

        @Override
        public boolean applyEffectTick(LivingEntity body, int amplifier) {
            if (body.level() instanceof ServerLevel level && body.isAlive()) {
                ObriRoMod.LOGGER.info("The hidden timer of The Core Must Grow ran out for {} at {}",
                        body.getName().getString(), body.blockPosition().toShortString());
                // The effect's own damage type, so diesOfIt holds for a player killed here.
                body.hurt(source(level), 1_000_000f);
            }
            return true;
        }

        @Override
        public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) {
            // nothing cures it
        }
    }
}
