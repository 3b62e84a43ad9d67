/*
 * Picks the colony worker most at risk for a guard mob to escort, and holds the guard in a
 * formation around that worker until the risk falls or a threat appears. canUse scans the workers
 * that the guard's core owns inside a box around the core. It scores each one by escortRisk, less
 * penalties for distance and for escorts already assigned, and records the choice in a static
 * per-level table keyed by guard UUID. canContinueToUse checks that entry again, renews its lease
 * on each call, and ends the goal once the worker has stayed below the release risk for a delay.
 * tick either gives the guard a target that threatens the worker or steers it to a formation
 * point; canUse, stop and the failure paths of tick remove the guard's entry from the table.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyDeathRush;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.SporeCompat;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Assigns an idle guard to escort the colony worker that is most at risk. Melee guards walk
 * ahead of the worker along its travel direction, ranged guards trail behind it. A short delay
 * keeps the escort from being released the moment the worker returns inside its safe radius.
 */
public final class CoreEscortGoal extends Goal {
    /**
     * Horizontal half-width of the box searched around the core; the vertical half-height is 64.
     */
    private static final double SEARCH_RADIUS = 128.0;
    /**
     * A worker within this distance of the core centre gains no distance or cargo risk, and its
     * health counts only if it was hurt recently.
     */
    private static final double SAFE_RADIUS = 12.0;
    /**
     * Players the guard would attack count as a threat to a worker within this distance, both in
     * escortRisk and when tick picks a target.
     */
    private static final double HOSTILE_PLAYER_RADIUS = 24.0;
    /**
     * A worker must reach this risk to be picked, while an escort ends only after risk drops below
     * RELEASE_RISK, so a worker near 32 is not dropped and picked again at once.
     */
    private static final double MINIMUM_RISK = 32.0;
    private static final double RELEASE_RISK = 20.0;
    /**
     * At or above this risk a worker may have two escorts, and because hasAssignedRole blocks a
     * second guard of the same role, that means one melee and one ranged; below it the limit is
     * one.
     */
    private static final double PAIRED_ESCORT_RISK = 85.0;
    /**
     * Lease in game ticks. canContinueToUse renews it on each call, and pruneAssignments drops an
     * entry that has not been renewed within 60 ticks.
     */
    private static final long ASSIGNMENT_LEASE = 60L;
    /**
     * Ticks the risk must stay below RELEASE_RISK before the escort ends.
     */
    private static final long SAFE_RELEASE_DELAY = 40L;
    /**
     * Shared by every guard as level, then guard UUID, then assignment; the level keys are held
     * weakly.
     */
    private static final Map<ServerLevel, Map<UUID, Assignment>> ASSIGNMENTS = new WeakHashMap<>();

    private final Mob guard;
    /**
     * Barges take the ranged role and every other guard the melee role, which decides both the
     * formation offset and which escort slot the guard fills.
     */
    private final boolean ranged;
    private CoreWorkerEntity worker;
    /**
     * Level that holds this guard's table entry, so releaseAssignment can find it; null means no
     * entry.
     */
    private ServerLevel assignmentLevel;
    /**
     * Last horizontal unit heading, kept between ticks so the formation keeps its facing while the
     * worker stands still.
     */
    private Vec3 travelDirection = Vec3.ZERO;
    private long nextRepathAt;
    private long nextRiskCheckAt;
    /**
     * Game time of the first low-risk reading in the current run of such readings, or -1 when the
     * latest reading was not low.
     */
    private long safeSince = -1L;

    public CoreEscortGoal(Mob guard) {
        this.guard = guard;
        this.ranged = guard instanceof CoreBargeEntity;
        // MOVE and LOOK keep other goals that need the same controls from running at the same
        // time.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Any earlier entry is dropped first, so a scan that finds no worker leaves nothing behind
        // in the table.
        releaseAssignment();
        worker = null;
        if (ColonySubCores.isGuard(guard)) return false;
        if (SporeCompat.busy(guard)) return false;
        // The random roll thins out the full scan below to occasional attempts rather than one
        // every check.
        if (!guard.isAlive() || guard.getTarget() != null
                || guard.getRandom().nextInt(reducedTickDelay(20)) != 0
                || !(guard instanceof CoreLinked linked)
                || !(guard.level() instanceof ServerLevel level)) return false;
        Optional<CoreBlockEntity> core = linked.obriRo$getCore(level);
        if (core.isEmpty() || !core.get().phase().revealed()
                || ColonyDeathRush.target(level, guard, core.get()) != null) return false;
        BlockPos corePos = core.get().getBlockPos();
        long now = level.getGameTime();
        pruneAssignments(level, now);
        Map<UUID, Assignment> current = assignments(level);
        List<ServerPlayer> hostilePlayers = hostilePlayers(level);
        AABB search = new AABB(corePos).inflate(SEARCH_RADIUS, 64.0, SEARCH_RADIUS);
        double bestScore = Double.NEGATIVE_INFINITY;
        for (CoreWorkerEntity candidate : level.getEntitiesOfClass(CoreWorkerEntity.class, search,
                entity -> entity.isAlive() && core.get().ownsUnit(entity))) {
            double risk = escortRisk(candidate, corePos, hostilePlayers);
            int assigned = assignedCount(current, candidate.getUUID());
            // Example: at risk 90 with one melee escort, assigned is 1 and below the limit of 2,
            // so a ranged guard may join but a second melee guard is skipped; at risk 50 any
            // single escort fills the limit.
            if (risk < MINIMUM_RISK
                    || hasAssignedRole(current, candidate.getUUID(), ranged)
                    || assigned >= (risk >= PAIRED_ESCORT_RISK ? 2 : 1)) continue;
            // Example: risk 90, 10 blocks away, one escort gives 90 - 3 - 14 = 73, which beats an
            // unescorted worker at risk 60 and 20 blocks away, 60 - 6 - 0 = 54.
            double score = risk - Math.sqrt(guard.distanceToSqr(candidate)) * 0.3 - assigned * 14.0;
            if (score > bestScore) {
                bestScore = score;
                worker = candidate;
            }
        }
        // The entry is written at once, so other guards scanning the same tick see this worker as
        // taken.
        if (worker != null) rememberAssignment(level, corePos, now);
        return worker != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!guard.isAlive() || worker == null || !worker.isAlive()
                || guard.getTarget() != null || SporeCompat.busy(guard)
                || !(guard instanceof CoreLinked linked)
                || !(guard.level() instanceof ServerLevel level)
                || worker.level() != level
                || !Objects.equals(worker.obriRo$getCorePos(), linked.obriRo$getCorePos())) {
            return false;
        }
        Optional<CoreBlockEntity> core = linked.obriRo$getCore(level);
        if (core.isEmpty() || !core.get().phase().revealed()
                || (worker != null && !core.get().ownsUnit(worker))
                || ColonyDeathRush.target(level, guard, core.get()) != null) return false;
        long now = level.getGameTime();
        pruneAssignments(level, now);
        // A missing entry means pruneAssignments removed it as expired or invalid.
        Assignment assignment = assignments(level).get(guard.getUUID());
        if (assignment == null || !assignment.workerId().equals(worker.getUUID())) return false;
        // Risk is measured at most once every 20 ticks; between those checks the last reading
        // stands.
        if (now >= nextRiskCheckAt) {
            nextRiskCheckAt = now + 20L;
            double risk = escortRisk(worker, core.get().getBlockPos(), hostilePlayers(level));
            if (risk < RELEASE_RISK) {
                // Only the first low reading sets safeSince, so the delay counts from the start of
                // a low run. Example: readings below 20 at ticks 100, 120 and 140 end the goal at
                // 140, since 140 - 100 = 40.
                if (safeSince < 0L) safeSince = now;
            } else {
                safeSince = -1L;
            }
            // A ranged escort steps back once a melee guard already covers a worker whose risk
            // is below the paired-escort threshold.
            if (ranged && risk < PAIRED_ESCORT_RISK
                    && hasAssignedRole(assignments(level), worker.getUUID(), false)) return false;
        }
        if (safeSince >= 0L && now - safeSince >= SAFE_RELEASE_DELAY) return false;
        // Pushes the lease 60 ticks past now on every successful check.
        rememberAssignment(level, core.get().getBlockPos(), now);
        return true;
    }

    @Override
    public void start() {
        // Zero times make the first tick repath at once and the first continue check measure risk
        // at once.
        nextRepathAt = 0L;
        nextRiskCheckAt = 0L;
        safeSince = -1L;
        travelDirection = Vec3.ZERO;
    }

    @Override
    public void tick() {
        if (!guard.isAlive() || worker == null || !worker.isAlive()
                || guard.getTarget() != null || !(guard instanceof CoreLinked linked)
                || !(guard.level() instanceof ServerLevel level)) {
            releaseAssignment();
            return;
        }
        guard.getLookControl().setLookAt(worker, 30.0F, 30.0F);
        // Prefers the mob that hurt the worker within the last 200 ticks; otherwise the candidates
        // are the worker's own target and hostile players within 24 blocks, ranked by
        // CoreTargeting.priority.
        LivingEntity threat = hasRecentDamage(worker) ? worker.getLastHurtByMob() : null;
        if (threat == null || !CoreTargeting.shouldAttack(guard, threat)) {
            Optional<CoreBlockEntity> core = linked.obriRo$getCore(level);
            List<LivingEntity> threats = new ArrayList<>();
            if (worker.getTarget() != null) threats.add(worker.getTarget());
            for (ServerPlayer player : hostilePlayers(level)) {
                if (worker.distanceToSqr(player) <= HOSTILE_PLAYER_RADIUS * HOSTILE_PLAYER_RADIUS) {
                    threats.add(player);
                }
            }
            threat = core.isEmpty() ? null : threats.stream()
                    .filter(candidate -> CoreTargeting.shouldAttack(guard, candidate))
                    .min(CoreTargeting.priority(guard, core.get())).orElse(null);
        }
        // Taking a target makes canContinueToUse return false on its next check, so the escort
        // ends and the entry is released here first.
        if (threat != null && CoreTargeting.shouldAttack(guard, threat)) {
            releaseAssignment();
            guard.setTarget(threat);
            return;
        }

        Vec3 heading = formationHeading(linked.obriRo$getCorePos());
        // Melee guards stand 2.5 blocks ahead of the worker along the heading, ranged guards 7
        // blocks behind.
        double forward = ranged ? -7.0 : 2.5;
        // The low bit of the UUID puts about half the guards on each side of the worker.
        double side = (guard.getUUID().getLeastSignificantBits() & 1L) == 0L ? 1.0 : -1.0;
        // (-z, x) is the heading turned a right angle. Example: heading (0, 0, 1), side 1, melee
        // gives worker + (-0.75, 0, 2.5).
        Vec3 desired = worker.position()
                .add(heading.scale(forward))
                .add(-heading.z * side * (ranged ? 1.5 : 0.75),
                        0.0,
                        heading.x * side * (ranged ? 1.5 : 0.75));
        // Within 1.5 blocks (melee) or 2 blocks (ranged) of the formation point the guard holds
        // still.
        if (guard.distanceToSqr(desired) <= (ranged ? 4.0 : 2.25)) {
            guard.getNavigation().stop();
        } else if (level.getGameTime() >= nextRepathAt) {
            // Paths are requested at most once every 10 ticks.
            nextRepathAt = level.getGameTime() + 10L;
            BlockPos destination = findStandable(level, desired);
            // 196 is 14 squared: beyond 14 blocks the guard hurries at 1.3 to catch up.
            double speed = guard.distanceToSqr(worker) > 196.0 ? 1.3
                    : ranged ? 1.05 : 1.15;
            boolean moving = destination != null && guard.getNavigation().moveTo(
                    destination.getX() + 0.5,
                    destination.getY(),
                    destination.getZ() + 0.5,
                    speed);
            if (!moving) {
                // Falls back to following directly only beyond 9 blocks (ranged) or 4 blocks
                // (melee); closer than that the guard stops.
                if (guard.distanceToSqr(worker) > (ranged ? 81.0 : 16.0)) {
                    // Without a reachable formation point, follow the worker directly.
                    guard.getNavigation().moveTo(worker, speed);
                } else {
                    guard.getNavigation().stop();
                }
            }
        }
    }

    @Override
    public void stop() {
        // Clears the entry so the worker's slot frees at once rather than after the lease runs
        // out.
        releaseAssignment();
        worker = null;
        guard.getNavigation().stop();
    }

    /**
     * Adds four parts. Example: 32 blocks out gives (32 - 12) * 0.8 = 16, plus a cargo value of
     * 70, plus half health adding 12, for 98; a hostile player 4 blocks away adds 45 + 20 * 2 = 85
     * more.
     */
    private double escortRisk(CoreWorkerEntity candidate, BlockPos corePos,
            List<ServerPlayer> hostilePlayers) {
        double distance = candidate.position().distanceTo(Vec3.atCenterOf(corePos));
        boolean outsideSafety = distance > SAFE_RADIUS;
        boolean recentlyHurt = hasRecentDamage(candidate);
        // Distance risk caps at 70, reached 87.5 blocks beyond the safe radius.
        double risk = Math.min(70.0, Math.max(0.0, distance - SAFE_RADIUS) * 0.8);
        if (outsideSafety) risk += cargoValue(candidate);
        if (recentlyHurt) risk += 80.0;
        if (outsideSafety || recentlyHurt) {
            double healthFraction = candidate.getHealth()
                    / Math.max(1.0, candidate.getMaxHealth());
            risk += (1.0 - healthFraction) * 24.0;
        }
        ServerPlayer hostile = nearestHostilePlayer(candidate, hostilePlayers);
        if (hostile != null) {
            // The player term runs from 45 at 24 blocks to 93 at contact.
            risk += 45.0 + (HOSTILE_PLAYER_RADIUS - candidate.distanceTo(hostile)) * 2.0;
        }
        return risk;
    }

    /**
     * Only the first matching branch sets the weight per item; each stack's count times that
     * weight, times 1.5 if the stack is enchanted, is summed and capped at 70. Example: 64 iron
     * ingots give 44.8, and a stack of 64 of an unlisted block gives 1.6.
     */
    private static double cargoValue(CoreWorkerEntity candidate) {
        double value = 0.0;
        for (int slot = 0; slot < candidate.inventory().getContainerSize(); slot++) {
            ItemStack stack = candidate.inventory().getItem(slot);
            if (stack.isEmpty()) continue;
            double each = 0.025;
            if (stack.is(Items.NETHERITE_INGOT) || stack.is(Items.NETHERITE_SCRAP)) {
                each = 24.0;
            } else if (stack.is(Items.DIAMOND_BLOCK) || stack.is(Items.EMERALD_BLOCK)) {
                each = 60.0;
            } else if (stack.is(Items.DIAMOND) || stack.is(Items.EMERALD)) {
                each = 8.0;
            } else if (stack.is(Items.IRON_BLOCK) || stack.is(Items.GOLD_BLOCK)) {
                each = 6.3;
            } else if (stack.is(Items.IRON_INGOT) || stack.is(Items.RAW_IRON)
                    || stack.is(Items.GOLD_INGOT) || stack.is(Items.RAW_GOLD)
                    || stack.is(Items.OBSIDIAN)) {
                each = 0.7;
            } else if (stack.is(Items.COPPER_INGOT) || stack.is(Items.RAW_COPPER)
                    || stack.is(Items.REDSTONE) || stack.is(Items.LAPIS_LAZULI)
                    || stack.is(Items.QUARTZ)) {
                each = 0.2;
            } else if (stack.isDamageableItem()) {
                each = 6.0;
            }
            value += stack.getCount() * each * (stack.isEnchanted() ? 1.5 : 1.0);
        }
        return Math.min(70.0, value);
    }

    private static boolean hasRecentDamage(CoreWorkerEntity candidate) {
        // elapsed must not be negative, so a hurt timestamp ahead of tickCount does not count as
        // recent.
        int elapsed = candidate.tickCount - candidate.getLastHurtByMobTimestamp();
        return candidate.hurtTime > 0
                || candidate.getLastHurtByMob() != null && elapsed >= 0 && elapsed <= 200;
    }

    /**
     * Depends on this guard's own targeting rules, so it is rebuilt for each guard rather than
     * shared.
     */
    private List<ServerPlayer> hostilePlayers(ServerLevel level) {
        return level.players().stream()
                .filter(player -> CoreTargeting.shouldAttack(guard, player))
                .toList();
    }

    private static ServerPlayer nearestHostilePlayer(CoreWorkerEntity candidate,
            List<ServerPlayer> players) {
        double hostileRadiusSqr = HOSTILE_PLAYER_RADIUS * HOSTILE_PLAYER_RADIUS;
        return players.stream()
                .filter(player -> candidate.distanceToSqr(player) <= hostileRadiusSqr)
                .min(Comparator.comparingDouble(candidate::distanceToSqr))
                .orElse(null);
    }

    /**
     * Uses horizontal velocity above 0.05 blocks per tick; otherwise it keeps the last heading,
     * and only when none is set yet does it fall back to pointing outward from the core, then to
     * the worker's look direction, then to +Z.
     */
    private Vec3 formationHeading(BlockPos corePos) {
        Vec3 movement = worker.getDeltaMovement().multiply(1.0, 0.0, 1.0);
        if (movement.lengthSqr() > 0.0025) {
            travelDirection = movement.normalize();
        } else if (travelDirection.lengthSqr() < 0.5) {
            Vec3 outward = corePos == null
                    ? worker.getLookAngle()
                    : worker.position().subtract(Vec3.atCenterOf(corePos));
            outward = outward.multiply(1.0, 0.0, 1.0);
            travelDirection = outward.lengthSqr() > 0.01 ? outward.normalize()
                    : new Vec3(0.0, 0.0, 1.0);
        }
        return travelDirection;
    }

    /**
     * Searches a 3 by 5 by 3 box around the desired point for a cell whose feet and head are free
     * of collision and fluid and whose floor has a sturdy top face, and returns the one closest to
     * the point, or null.
     */
    private BlockPos findStandable(ServerLevel level, Vec3 desired) {
        BlockPos origin = BlockPos.containing(desired);
        CollisionContext collision = CollisionContext.of(guard);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.betweenClosed(
                origin.offset(-1, -2, -1),
                origin.offset(1, 2, 1))) {
            if (!level.hasChunkAt(candidate)) continue;
            BlockState feet = level.getBlockState(candidate);
            BlockState head = level.getBlockState(candidate.above());
            BlockPos floor = candidate.below();
            if (!feet.getFluidState().isEmpty() || !head.getFluidState().isEmpty()) continue;
            if (!feet.getCollisionShape(level, candidate, collision).isEmpty()
                    || !head.getCollisionShape(level, candidate.above(), collision).isEmpty()) continue;
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
            double distance = Vec3.atBottomCenterOf(candidate).distanceToSqr(desired);
            if (distance < bestDistance) {
                bestDistance = distance;
                // immutable() is needed because betweenClosed reuses one mutable position for the
                // whole loop.
                best = candidate.immutable();
            }
        }
        return best;
    }

    private static Map<UUID, Assignment> assignments(ServerLevel level) {
        return ASSIGNMENTS.computeIfAbsent(level, ignored -> new HashMap<>());
    }

    private void rememberAssignment(ServerLevel level, BlockPos corePos, long now) {
        // If the guard changed level, its old entry is removed first; put then replaces any
        // earlier entry, so a guard holds at most one assignment.
        if (assignmentLevel != null && assignmentLevel != level) releaseAssignment();
        assignmentLevel = level;
        assignments(level).put(guard.getUUID(), new Assignment(
                worker.getUUID(), corePos.immutable(), ranged, now + ASSIGNMENT_LEASE));
    }

    private void releaseAssignment() {
        if (assignmentLevel == null) return;
        Map<UUID, Assignment> levelAssignments = ASSIGNMENTS.get(assignmentLevel);
        if (levelAssignments != null) {
            levelAssignments.remove(guard.getUUID());
            // Empty level maps are removed so the outer table does not keep them.
            if (levelAssignments.isEmpty()) ASSIGNMENTS.remove(assignmentLevel);
        }
        assignmentLevel = null;
    }

    private static void pruneAssignments(ServerLevel level, long now) {
        Map<UUID, Assignment> current = ASSIGNMENTS.get(level);
        if (current == null) return;
        // An entry goes if its lease has run out, if the guard is gone, dead, targeting something
        // or linked to another core position, or if the worker is gone, dead or tied to another
        // core id or position.
        current.entrySet().removeIf(entry -> {
            Assignment assignment = entry.getValue();
            if (assignment.expiresAt() <= now) return true;
            if (!(level.getEntity(entry.getKey()) instanceof Mob assignedGuard)
                    || !assignedGuard.isAlive() || assignedGuard.getTarget() != null
                    || !(assignedGuard instanceof CoreLinked assignedGuardLink)
                    || !Objects.equals(assignedGuardLink.obriRo$getCorePos(), assignment.corePos())) {
                return true;
            }
            return !(level.getEntity(assignment.workerId()) instanceof CoreWorkerEntity assignedWorker)
                    || !assignedWorker.isAlive()
                    || !Objects.equals(assignedWorker.obriRo$getCoreId(),
                            assignedGuardLink.obriRo$getCoreId())
                    || !Objects.equals(assignedWorker.obriRo$getCorePos(), assignment.corePos());
        });
    }

    private static int assignedCount(Map<UUID, Assignment> assignments, UUID workerId) {
        return (int) assignments.values().stream()
                .filter(assignment -> assignment.workerId().equals(workerId))
                .count();
    }

    /**
     * Tells whether the worker already has an escort of the given role.
     */
    private static boolean hasAssignedRole(Map<UUID, Assignment> assignments,
            UUID workerId, boolean ranged) {
        return assignments.values().stream().anyMatch(assignment ->
                assignment.workerId().equals(workerId) && assignment.ranged() == ranged);
    }

    private record Assignment(UUID workerId, BlockPos corePos, boolean ranged, long expiresAt) { }
}
