package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.EffectCure;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Go Away From The Core.
 *
 * What a player gets instead of dying to The Core Must Grow: while it lasts
 * they are hurt and shoved inside the core's keep-out circle, drift away from
 * the core, swing at nearby prey, and when the timer runs out they die.
 */
public final class ColonyInsanity {
    /**
     * Key for the effect; effect() looks it up in the built-in registry, so it must be registered
     * under this key before first use.
     */
    public static final ResourceKey<MobEffect> EFFECT = ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("go_away_from_the_core"));

    /** The effect instance registered under {@link #EFFECT}. */
    public static final Insanity INSANITY_EFFECT = new Insanity();

    /**
     * Effect length in ticks, from the config's seconds; make() uses it for both the effect and
     * the thrall mark's expiry.
     */
    public static int insanityTicks() {
        return ColonyConfig.ticks(ColonyConfig.INSANITY_SECONDS);
    }

    /** The keep-out circle's radius (0 disables it). */
    public static double keepOut() {
        return ColonyConfig.get(ColonyConfig.INSANITY_KEEP_OUT);
    }

    /** How hard they drift away from the core outside the keep-out circle. */
    public static double drift() {
        return ColonyConfig.get(ColonyConfig.INSANITY_DRIFT);
    }

    /** How far away they swing at prey (0 disables it). */
    public static double reach() {
        return ColonyConfig.get(ColonyConfig.INSANITY_REACH);
    }

    /** Whether the keep-out circle hurts them. */
    public static boolean keepOutDamage() {
        return ColonyConfig.get(ColonyConfig.INSANITY_KEEP_OUT_DAMAGE);
    }

    /** Whether the keep-out circle shoves them back at all. */
    public static boolean keepOutPush() {
        return ColonyConfig.get(ColonyConfig.INSANITY_KEEP_OUT_PUSH);
    }

    /**
     * Hurt at the exact centre of the keep-out circle; keepOutHurt() scales from 1 at the rim up
     * to this.
     */
    public static double coreDamage() {
        return ColonyConfig.get(ColonyConfig.INSANITY_CORE_DAMAGE);
    }

    /** The damage type the keep-out circle hurts them with. */
    public static final ResourceKey<DamageType> REACH_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ObriRoMod.id("back_to_the_core"));

    // --- Ticking (all interval magic, named) ---

    /** How often the effect ticks. */
    static final int ACT_TICKS = 5;

    /** How often the drift push is applied. */
    static final int DRIFT_TICKS = 10;

    /** How often they take a swing at prey - one second. */
    static final int SWING_TICKS = 20;

    /** Horizontal speed of the keep-out push. */
    static final double SHOVE = 0.6;

    /**
     * Multiplied by drift() and applied every DRIFT_TICKS ticks; at drift 2 the push is about 0.45
     * blocks a tick sideways.
     */
    static final double DRIFT_PUSH = 0.22727272727272727; //~0.23 at drift 1

    /** Least upward speed while swimming in deep water. */
    static final double FLOAT_UP = 0.2;

    /** Search radius for the nearest loaded core when they have none of their own. */
    static final int NEAREST = 512;

    /** Ticks in a second. */
    static final int SECOND = 20;

    /**
     * Heartbeat interval at or past {@link #HEARTBEAT_FAR} and right at the
     * core; in between it scales with distance.
     */
    public static final int HEARTBEAT_FAR_TICKS = 30;

    /**
     * Interval at zero distance.
     */
    public static final int HEARTBEAT_NEAR_TICKS = 8;

    /**
     * Distance in blocks past which the heartbeat stays at its slowest.
     */
    public static final double HEARTBEAT_FAR = 64;

    /** The damage the keep-out circle deals. */
    public static DamageSource reachSource(ServerLevel level) {
        return new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(REACH_DAMAGE));
    }

    /** What the core does to them inside the keep-out circle: 1 at the rim, rising to {@link #coreDamage()} at the centre, 0 outside. */
    public static float keepOutHurt(double distance, double keep) {
        // A negative distance counts as the centre. For example, keep 8, distance 2 and coreDamage
        // 5 give near 0.75 and a hurt of 1 + 4 * 0.75 = 4.
        if (keep <= 0.0 || distance >= keep) return 0f;
        double near = 1.0 - Math.max(0.0, distance) / keep;
        return (float) (1.0 + (coreDamage() - 1.0) * near);
    }

    /** The heartbeat interval: slow past the horizon or with no core, fast at the core. */
    public static int heartbeatTicks(double distance) {
        // A negative distance means no core and gets the slow beat. At distance 32 the interval is
        // 8 + 22 * 0.5 = 19 ticks.
        if (distance < 0.0 || distance >= HEARTBEAT_FAR) return HEARTBEAT_FAR_TICKS;
        return (int) Math.round(HEARTBEAT_NEAR_TICKS + (HEARTBEAT_FAR_TICKS - HEARTBEAT_NEAR_TICKS) * distance / HEARTBEAT_FAR);
    }

    /**
     * Whether this block is refused to them while they have the fear: any
     * Core Colony block, except the core itself while keep-out damage is on.
     */
    public static boolean mayNotMine(BlockState state) {
        // While ModBlocks.CORE is null the core is refused like any other Core Colony block.
        return coreBlock(state) &&
                (!keepOutDamage() || ModBlocks.CORE == null || !state.is(ModBlocks.CORE));
    }

    /** Horizontal distance from the body to the core's centre. */
    static double levelDistance(Entity body, BlockPos core) {
        // The +0.5 measures from the middle of the core block, not its corner.
        double dx = body.getX() - (core.getX() + 0.5);
        double dz = body.getZ() - (core.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Tells the client how far the player is from their core (-1 without one),
     * whether they are mad or rooted, and whether the circle is hurting them.
     */
    public static void sense(ServerLevel level, ServerPlayer player) {
        BlockPos core = coreOf(level, player);
        // -1 marks "no core"; heartbeatTicks() reads any negative distance as far.
        double distance = core == null ? -1.0 : levelDistance(player, core);
        boolean mad = has(player);
        //true only while the keep-out circle is actually hurting them
        boolean hurting = mad && core != null && keepOutDamage()
                && !player.isCreative() && !player.isSpectator()
                && keepOutHurt(distance, keepOut()) > 0.0F;
        ColonyNetwork.send(player, new ColonyNetwork.MadnessSense(
                core == null ? -1.0F : (float) distance,
                mad || CoreMustGrow.rooted(level, player),
                hurting));
    }

    /** The holder the effect is registered under. */
    public static Holder<MobEffect> effect() {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
    }

    public static boolean has(LivingEntity body) {
        return body.hasEffect(effect());
    }

    /** Whether the entity belongs to the core: linked to it, a thrall, or one of our entity types. */
    public static boolean theCores(Entity entity) {
        // Any entity whose type is registered under the core_colony namespace counts.
        return entity instanceof CoreLinked
                || ColonyThralls.is(entity)
                || "core_colony".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace());
    }

    /** Whether the block is one of Core Colony's. */
    public static boolean coreBlock(BlockState state) {
        return "core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    /**
     * They would have died with The Core Must Grow - so they don't. They are
     * healed and get the dread instead, with a thrall mark bound to their core
     * that expires when the effect does.
     */
    public static void make(ServerLevel level, Player player, @Nullable BlockPos core, @Nullable UUID coreId) {
        // Heal and drop The Core Must Grow first, so the death being replaced does not happen
        // anyway.
        player.setHealth(player.getMaxHealth());
        player.removeEffect(CoreMustGrow.effect());
        player.clearFire();
        int ticks = insanityTicks();
        player.addEffect(new MobEffectInstance(effect(), ticks, 0, false, true, true));
        // The mark expires at the same game time the effect runs out.
        player.setData(ColonyThralls.THRALL, new ColonyThralls.Thrall(
                level.getGameTime() + ticks, Optional.ofNullable(core), Optional.ofNullable(coreId)));
        double middle = player.getY() + player.getBbHeight() * 0.5;
        level.sendParticles(new DustParticleOptions(GREEN, 1.2f), player.getX(), middle, player.getZ(), 14, 0.3, 0.5, 0.3, 0.0);
        level.sendParticles(new DustParticleOptions(PURPLE, 1.0f), player.getX(), middle, player.getZ(), 8, 0.3, 0.5, 0.3, 0.0);
        level.playSound(null, player.blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CONVERTED, SoundSource.PLAYERS, 0.8f, 0.6f);
        ObriRoMod.LOGGER.info("{} would have died with The Core Must Grow at {}: Go Away From The Core, Run, Fight, Die ({} s to a carcass)",
                player.getName().getString(), player.blockPosition().toShortString(), ticks / 20);
    }

    /** Drops a player's thrall mark. */
    public static void cured(LivingEntity body) {
        if (body instanceof Player && body.hasData(ColonyThralls.THRALL)) {
            body.removeData(ColonyThralls.THRALL);
        }
    }

    /**
     * Milk takes the effect and the thrall mark away, but not the timer: the
     * remainder (or the hidden effect's, if longer) runs on as the hidden
     * Core Must Grow effect. Returns whether they had the effect.
     */
    public static boolean drankMilk(Player player) {
        // Client side: the effect is left untouched.
        if (!(player.level() instanceof ServerLevel)) return false;
        MobEffectInstance running = player.getEffect(effect());
        if (running == null) return false;
        int left = running.getDuration();
        MobEffectInstance hidden = player.getEffect(CoreMustGrow.hidden());
        // Take the longer of the two timers, so milk never shortens the time left.
        if (hidden != null) left = Math.max(left, hidden.getDuration());
        player.removeEffect(effect());
        cured(player); //the thrall mark goes with the effect
        // At least one tick. The hidden effect shows no particles or icon.
        player.addEffect(new MobEffectInstance(CoreMustGrow.hidden(), Math.max(1, left), 0, false, false, false));
        ObriRoMod.LOGGER.info("{} drank milk with Go Away From The Core: their mind is back, the timer runs on hidden ({} s)",
                player.getName().getString(), left / 20);
        return true;
    }

    /** The thrall mark's core, else their colony's, else the nearest loaded core. */
    @Nullable
    public static BlockPos coreOf(ServerLevel level, Player player) {
        ColonyThralls.Thrall mark = ColonyThralls.of(player);
        if (mark != null && mark.core().isPresent()) return mark.core().get();
        BlockPos colony = CoreMustGrow.colonyOf(player);
        if (colony != null) return colony;
        return LoadedCoreIndex.nearest(level, player.blockPosition(), NEAREST)
                .map(BlockEntity::getBlockPos).orElse(null);
    }

    /** One effect tick: keep-out hurt and shove, drift away from the core, and swings at prey. */
    public static void act(ServerLevel level, Player player, int left) {
        // Creative and spectator players are left alone entirely.
        if (player.isCreative() || player.isSpectator() || !player.isAlive()) return;
        BlockPos core = coreOf(level, player);
        if (core != null) {
            Vec3 away = new Vec3(player.getX() - (core.getX() + 0.5), 0, player.getZ() - (core.getZ() + 0.5));
            double distance = away.length();
            // At the exact centre there is no direction away, so +X is used.
            Vec3 way = distance < 0.001 ? new Vec3(1, 0, 0) : away.scale(1.0 / distance);
            double keep = keepOut();
            boolean inside = keep > 0 && distance < keep;
            //inside the circle it hurts once a second
            if (inside && keepOutDamage() && left % SECOND == 0) {
                player.hurt(reachSource(level), keepOutHurt(distance, keep));
            }
            //the hurt can be the last thing that happens to them
            if (!player.isAlive() || !has(player)) return;
            // Only one push per tick: the shove wins over the drift, and the ground drift wins
            // over the water drift. A grounded shove adds a 0.25 hop; in the air vertical speed is
            // kept.
            if (inside && keepOutPush()) {
                //shove them out of the circle
                push(player, way.scale(SHOVE), player.onGround() ? 0.25 : player.getDeltaMovement().y);
            } else if (drift() > 0.0 && left % DRIFT_TICKS == 0 && player.onGround()) {
                //a slow drift away from the core on the ground
                push(player, way.scale(drift() * DRIFT_PUSH), 0);
            } else if (left % DRIFT_TICKS == 0 && player.isInWater()
                    && player.getFluidHeight(FluidTags.WATER) > player.getFluidJumpThreshold()) {
                //deep water: drift away and keep afloat
                push(player, way.scale(Math.max(drift(), 0.0) * DRIFT_PUSH), Math.max(player.getDeltaMovement().y, FLOAT_UP));
            }
        }
        //swing at prey once a second
        if (left % SWING_TICKS == 0 && reach() > 0) {
            // Swings happen even without a core.
            swing(level, player);
        }
    }

    /** Sets their motion and marks it for sending to the client. */
    private static void push(Player player, Vec3 flat, double up) {
        player.setDeltaMovement(flat.x, up, flat.z);
        // Without this the server's new motion is not sent to the player's client, and the push
        // has no effect.
        player.hurtMarked = true;
    }

    /** Would their body park a fist in this thing? */
    public static boolean prey(Player player, LivingEntity body) {
        // Only living, hittable mobs and survival players count; the core's own entities and tied
        // bodies are spared.
        if (body == player || !body.isAlive() || body.isInvulnerable()) return false;
        if (!(body instanceof Mob) && !(body instanceof Player)) return false;
        if (body instanceof Player other && (other.isCreative() || other.isSpectator())) return false;
        return !theCores(body) && !ColonyCarry.isTied(body);
    }

    /**
     * One swing at the nearest prey within reach that they can see. Returns
     * the target, or null if there was none.
     */
    @Nullable
    static LivingEntity swing(ServerLevel level, Player player) {
        double reach = reach();
        LivingEntity target = null;
        double best = Double.MAX_VALUE;
        // The box is a cube, so the distance check below trims it to a sphere of radius reach.
        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(reach), candidate -> prey(player, candidate))) {
            double distance = body.distanceToSqr(player);
            // Squared distances are compared, so no square roots are needed. The nearest visible
            // body wins.
            if (distance <= reach * reach && distance < best && player.hasLineOfSight(body)) {
                target = body;
                best = distance;
            }
        }
        if (target == null) return null;
        // The swing animation is sent to others too.
        player.attack(target);
        player.swing(InteractionHand.MAIN_HAND, true);
        return target;
    }

    /** Green and purple dust: the tell that the change took them. */
    private static final Vector3f GREEN = new Vector3f(0.20f, 0.42f, 0.16f);
    private static final Vector3f PURPLE = new Vector3f(0.40f, 0.14f, 0.50f);

    /** The effect's colour. */
    public static final int COLOR = 0x46185A;

    /** Scale of the effect's text in the inventory. */
    public static final float INVENTORY_TEXT_SCALE = 0.75f;

    /** Room for the effect's text in the inventory. */
    public static final int INVENTORY_TEXT_ROOM = 92;

    public static final String[] LINE_KEYS = {
            "effect.core_colony.go_away_from_the_core.line1",
            "effect.core_colony.go_away_from_the_core.line2",
    };

    /**
     * The effect itself: it acts every {@link #ACT_TICKS} ticks, kills on its
     * last tick, and no cure item removes it.
     */
    public static final class Insanity extends MobEffect {
        Insanity() {
            super(MobEffectCategory.HARMFUL, COLOR);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Duration 1 is always let through so the last tick can kill them, even when it is not
            // a multiple of ACT_TICKS.
            return duration == 1 || duration % ACT_TICKS == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity body, int amplifier) {
            // Returning true keeps the effect; only server-side living players are acted on.
            if (!(body.level() instanceof ServerLevel level) || !(body instanceof Player player) || !body.isAlive()) return true;
            MobEffectInstance running = body.getEffect(effect());
            int left = running == null ? 0 : running.getDuration();
            // A missing instance gives 0 and falls through to act().
            if (left == 1) {
                //last tick landed and they're still alive: the fear takes them
                ObriRoMod.LOGGER.info("Go Away From The Core ran out for {} at {}: a carcass",
                        body.getName().getString(), body.blockPosition().toShortString());
                // A hit of 1,000,000 so the end of the timer is deadly whatever their health.
                body.hurt(CoreMustGrow.source(level), 1_000_000f);
                return true;
            }
            act(level, player, left);
            //keep the client's sense up to date once a second
            if (left % SECOND == 0 && player instanceof ServerPlayer served && served.isAlive() && has(served)) {
                sense(level, served);
            }
            return true;
        }

        @Override
        public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) {
            //empty: cure items never touch it
        }
    }
}
