package dev.obriro.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.jetbrains.annotations.Nullable;

/**
 * Lets sick units, and thralls, go after a nearby player.
 *
 * A unit that notices a huntable player within `range()` rolls `chance()`: on
 * success it remembers that player and hunts them until they are gone, out of
 * range or no longer huntable; on failure it ignores players for `retryTicks()`.
 * A unit only walks toward its player while `free()` holds.
 */
public final class ColonyPlayerSeek {

    /** Longest segment, in blocks, walked toward the player at a time. */
    static final int STEP = 24;
    /** Walking speed toward the player. */
    static final double WALK = 1.0D;
    /** Walking speed for villagers. */
    static final double VILLAGER_WALK = 0.5D;
    /** Within this many blocks of the player a unit stops walking toward them. */
    static final double NEAR = 3.0D;
    /** Priority of the walk goal. */
    static final int PRIORITY = 2;
    /** Ticks between re-reading the hunt. */
    static final int LOOK_TICKS = 20;
    /** Minimum ticks before re-reading early once navigation is done. */
    static final int AGAIN_TICKS = 10;

    /**
     * A unit's seeking state: the player it hunts, if any, and the game time until
     * which it ignores players after declining.
     */
    public record Seek(Optional<UUID> hunting, long ignoreUntil) {
        /**
         * Missing fields decode as no hunt and an ignore time of 0, so older or partial data loads
         * as NONE.
         */
        static final Codec<Seek> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        UUIDUtil.CODEC.optionalFieldOf("hunting").forGetter(Seek::hunting),
                        Codec.LONG.optionalFieldOf("ignoreUntil", 0L).forGetter(Seek::ignoreUntil))
                .apply(instance, Seek::new));

        /**
         * An ignore time of 0 is already past at any game time, so NONE can notice players
         * immediately.
         */
        static final Seek NONE = new Seek(Optional.empty(), 0L);
    }

    /** Stored seeking state per unit. */
    public static final AttachmentType<Seek> SEEK = AttachmentType.builder(() -> Seek.NONE)
            .serialize(Seek.CODEC)
            .build();

    private ColonyPlayerSeek() {}

    /** The hunting range from the config. */
    public static int range() {
        return ColonyConfig.get(ColonyConfig.THRALL_SEEK_PLAYER_RANGE);
    }

    /** The chance a unit hunts a noticed player: a forced test value, else the config. */
    public static double chance(Mob body) {
        // A forced chance, keyed by UUID, takes precedence over the config for that unit.
        Double forced = TESTS_CHANCE.get(body.getUUID());
        return forced != null ? forced : ColonyConfig.get(ColonyConfig.THRALL_SEEK_PLAYER_CHANCE);
    }

    /** How long a unit ignores players after declining, from the config. */
    public static int retryTicks() {
        return ColonyConfig.ticks(ColonyConfig.THRALL_SEEK_PLAYER_RETRY_SECONDS);
    }

    /** Per-unit chances forced by tests. */
    private static final Map<UUID, Double> TESTS_CHANCE = new ConcurrentHashMap<>();

    /** Forces one unit's chance for tests. */
    public static void chanceForTests(Mob body, double chance) {
        TESTS_CHANCE.put(body.getUUID(), chance);
    }

    /** Makes one unit ignore players for the given number of ticks, for tests. */
    public static void ignoreForTests(Mob body, int ticks) {
        // This keeps the current hunt and moves only the ignore window.
        body.setData(SEEK, new Seek(seekOf(body).hunting(), body.level().getGameTime() + ticks));
    }

    /** Whether a player can be hunted: alive and neither creative nor spectator. */
    public static boolean huntable(Player player) {
        return !player.isCreative() && !player.isSpectator() && player.isAlive();
    }

    /** The nearest huntable player within range, or null. */
    @Nullable
    public static Player nearest(Mob mob) {
        int range = range();
        // A range of zero or less turns noticing off entirely.
        if (range <= 0) {
            return null;
        }
        Player best = null;
        // Starting at range squared means only players within range can win. Because of the <=
        // test, a tie goes to the later player in the list. For example, range 16 gives 256.
        double bestSqr = (double) range * range;
        for (Player player : mob.level().players()) {
            if (!huntable(player)) {
                continue;
            }
            double d = player.distanceToSqr(mob);
            if (d <= bestSqr) {
                best = player;
                bestSqr = d;
            }
        }
        return best;
    }

    /** The unit's stored seeking state, or NONE. */
    public static Seek seekOf(Mob body) {
        return body.hasData(SEEK) ? body.getData(SEEK) : Seek.NONE;
    }

    /** The player this unit hunts, if still present, huntable and in range; otherwise null. */
    @Nullable
    public static Player hunted(Mob body) {
        UUID id = seekOf(body).hunting().orElse(null);
        if (id == null) {
            return null;
        }
        Player player = body.level().getPlayerByUUID(id);
        int range = range();
        // A range of zero or less also ends an existing hunt.
        return player != null && huntable(player) && range > 0
                && player.distanceToSqr(body) <= (double) range * range ? player : null;
    }

    /** Ticks left in the unit's ignore window, never negative. */
    public static long ignoringTicks(Mob body) {
        // With ignoreUntil 1200 at game time 1000, this gives 200. Once past, it gives 0.
        return Math.max(0L, seekOf(body).ignoreUntil() - body.level().getGameTime());
    }

    private static String who(Mob body) {
        return ColonyThralls.is(body)
                ? "A thrall (" + body.getType().toShortString() + ")"
                : "A sick " + body.getType().toShortString();
    }

    /** Clears a hunt whose player is no longer {@link #hunted}; returns whether it did. */
    public static boolean dropHuntIfGone(Mob body) {
        Seek seek = seekOf(body);
        // Nothing is logged or written when there was no hunt to begin with.
        if (!seek.hunting().isEmpty() && hunted(body) == null) {
            body.setData(SEEK, new Seek(Optional.empty(), seek.ignoreUntil()));
            ObriRoMod.LOGGER.info(
                    "{} at {} drops its hunt: its player is gone, out of range or no longer in survival or adventure",
                    who(body), body.blockPosition().toShortString());
            return true;
        }
        return false;
    }

    /** {@link #seeks(Mob, RandomSource)} with the unit's own random source. */
    @Nullable
    public static Player seeks(Mob body) {
        return seeks(body, body.getRandom());
    }

    /**
     * The player this unit goes after now, or null. A current hunt is kept;
     * otherwise, outside the ignore window, the nearest player is rolled for: on
     * success the hunt is stored, on failure players are ignored for `retryTicks()`.
     */
    @Nullable
    public static Player seeks(Mob body, RandomSource random) {
        Player hunted = hunted(body);
        if (hunted != null) {
            return hunted;
        }
        // Any stored hunt is stale at this point. Dropping it keeps the ignore window.
        dropHuntIfGone(body);
        long now = body.level().getGameTime();
        // A unit that declined stays blind to players until its window ends.
        if (now < seekOf(body).ignoreUntil()) {
            return null;
        }
        Player noticed = nearest(body);
        if (noticed == null) {
            return null;
        }
        double chance = chance(body);
        // nextDouble is in [0, 1), so a chance of 0 never hunts and a chance of 1 always does.
        if (random.nextDouble() < chance) {
            // A successful roll resets the ignore time to 0. When this hunt is later dropped, the
            // unit may notice a player again at once.
            body.setData(SEEK, new Seek(Optional.of(noticed.getUUID()), 0L));
            ObriRoMod.LOGGER.info(
                    "{} at {} noticed {} {} blocks off and goes after them (its chance {})",
                    who(body), body.blockPosition().toShortString(), noticed.getName().getString(),
                    (int) Math.sqrt(noticed.distanceToSqr(body)), chance);
            return noticed;
        }
        // Declined: ignore players until the retry window has passed.
        body.setData(SEEK, new Seek(Optional.empty(), now + retryTicks()));
        ObriRoMod.LOGGER.debug(
                "{} at {} noticed {} and ignores players for {} s (its chance {})",
                who(body), body.blockPosition().toShortString(), noticed.getName().getString(),
                retryTicks() / 20, chance);
        return null;
    }

    /**
     * Whether nothing else holds this unit: a living, AI-driven pathfinder that is
     * not riding, leashed, tied, stuck in sap or core-linked, and without a live
     * target in sight.
     */
    public static boolean free(Mob mob) {
        // Only pathfinders can be free. Every other mob is reported as held.
        if (mob instanceof PathfinderMob && mob.isAlive() && !mob.isNoAi() && !mob.isPassenger() && !mob.isLeashed()
                && !ColonyCarry.isTied(mob) && !AcidicSap.stuck(mob) && !(mob instanceof CoreLinked)) {
            LivingEntity target = mob.getTarget();
            // A target that is dead or out of sight does not hold the unit. A live target it can
            // see does.
            return target == null || !target.isAlive() || !mob.hasLineOfSight(target);
        }
        return false;
    }

    /** Adds the walk goal to a sick, non-thrall pathfinder on the server, once. */
    public static void sick(Mob mob) {
        if (mob.level() instanceof ServerLevel && (mob instanceof PathfinderMob walker)) {
            // Thralls never get this goal.
            if (ColonyThralls.is(mob)) {
                return;
            }
            // sick may be called repeatedly on the same mob, so an existing goal stops a second
            // one being added.
            if (mob.goalSelector.getAvailableGoals().stream().anyMatch(goal -> goal.getGoal() instanceof SickWalkGoal)) {
                return;
            }
            mob.goalSelector.addGoal(PRIORITY, new SickWalkGoal(walker));
        }
    }

    /** Whether this non-thrall unit moves by a brain walk target rather than its navigation. */
    static boolean brainWalks(Mob mob) {
        // Thralls always use navigation, even if they have a walk-target memory.
        return !ColonyThralls.is(mob) && mob.getBrain().checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED);
    }

    /**
     * Keeps a unit walking toward its player unless it is already within NEAR, or
     * its current path already ends closer to the player than the unit stands.
     */
    public static void keepOn(Mob mob, Player player) {
        // NEAR squared is 9, so a unit within 3 blocks stops being pushed on.
        if (mob.distanceToSqr(player) <= NEAR * NEAR) {
            return;
        }
        PathNavigation navigation = mob.getNavigation();
        BlockPos end = navigation.isDone() ? null : navigation.getTargetPos();
        // The path is kept only if its end is closer to the player by more than 4 in squared
        // blocks. A unit 10 blocks off (100) keeps a path ending 9 blocks off (81 + 4 < 100). A
        // path ending near 9.9 blocks off (98 + 4 ≥ 100) is replaced.
        if (end != null && end.distSqr(player.blockPosition()) + 4.0D < mob.blockPosition().distSqr(player.blockPosition())) {
            return;
        }
        step(mob, player);
    }

    /** {@link #stepTo} toward a player's position, slower for villagers. */
    static boolean step(Mob mob, Player player) {
        return stepTo(mob, player.position(), mob instanceof AbstractVillager ? VILLAGER_WALK : WALK);
    }

    /**
     * Starts one segment of at most STEP blocks toward `to`, on the ground height
     * where the chunk is loaded. Uses the brain walk target when the unit has one,
     * otherwise navigation, falling back to a random reachable spot toward the aim.
     * Returns whether a walk was started.
     */
    static boolean stepTo(Mob mob, Vec3 to, double walk) {
        double dx = to.x - mob.getX();
        double dz = to.z - mob.getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        Vec3 aim;
        // A target within STEP blocks horizontally is aimed at directly.
        if (flat <= STEP) {
            aim = to;
        } else {
            // The aim is STEP blocks along the flat direction. A player 48 blocks east gives an
            // aim 24 blocks east.
            double x = mob.getX() + dx / flat * STEP;
            double z = mob.getZ() + dz / flat * STEP;
            BlockPos column = BlockPos.containing(x, mob.getY(), z);
            // The ground height is read only where the chunk is loaded. Otherwise the unit's own
            // height is used.
            double y = mob.level().hasChunkAt(column)
                    ? mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ())
                    : mob.getY();
            aim = new Vec3(x, y, z);
        }
        // For brain walkers, setting the memory always counts as a started walk.
        if (brainWalks(mob)) {
            mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(net.minecraft.core.BlockPos.containing(aim), (float) walk, 1));
            return true;
        }
        if (mob.getNavigation().moveTo(aim.x, aim.y, aim.z, walk)) {
            return true;
        }
        // No path to the aim: try a random reachable spot toward it.
        Vec3 spot = mob instanceof PathfinderMob walker
                ? DefaultRandomPos.getPosTowards(walker, STEP, 7, aim, Math.PI / 2.0D) : null;
        return spot != null && mob.getNavigation().moveTo(spot.x, spot.y, spot.z, walk);
    }

    /** Walks a sick, free unit toward the player it seeks. */
    static final class SickWalkGoal extends Goal {
        private final PathfinderMob mob;
        private int wait;
        private int since;

        SickWalkGoal(PathfinderMob mob) {
            this.mob = mob;
            // MOVE excludes other movement goals while this one runs.
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        /** A sick, non-thrall, free unit that seeks a player. */
        private boolean wanted() {
            // canUse and canContinueToUse both run this, and seeks() may roll the chance and store
            // a hunt or an ignore window as a side effect.
            return CoreMustGrow.has(mob) && !ColonyThralls.is(mob) && free(mob) && seeks(mob) != null;
        }

        @Override
        public boolean canUse() {
            return wanted();
        }

        @Override
        public boolean canContinueToUse() {
            return wanted();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Because this returns true, adjustedTickDelay leaves LOOK_TICKS and AGAIN_TICKS in
            // whole ticks.
            return true;
        }

        @Override
        public void start() {
            // With wait at 0, the first tick decrements it to -1 and re-reads at once.
            wait = 0;
        }

        @Override
        public void stop() {
            // Both navigation and the walk-target memory are cleared, so the unit does not keep
            // walking after the goal ends.
            mob.getNavigation().stop();
            if (brainWalks(mob)) {
                mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            }
        }

        @Override
        public void tick() {
            // Once the hunt is dropped, the walk stops immediately rather than at the next goal
            // check.
            if (dropHuntIfGone(mob)) {
                stop();
                return;
            }
            since++;
            // The goal waits while the countdown runs, unless navigation has finished and at least
            // AGAIN_TICKS have passed since the last read. In that case it re-reads early.
            if (--wait > 0 && (!mob.getNavigation().isDone() || since < adjustedTickDelay(AGAIN_TICKS))) {
                return;
            }
            wait = adjustedTickDelay(LOOK_TICKS);
            since = 0;
            // This is read again in case the hunt ended or changed since the goal started.
            Player player = seeks(mob);
            if (player != null) {
                keepOn(mob, player);
            }
        }
    }
}
