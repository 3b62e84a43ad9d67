package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitMind;
import dev.obriro.entity.CoreBargeEntity;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Barge's bow attack. It keeps its distance from the target and only draws when the arrow's
 * simulated arc reaches the target. When the arc is blocked it cuts away a natural leaf in the way,
 * walks to a nearby spot with a clear arc, or, failing that, closes in and builds its way down to a
 * target standing well below it.
 */
public final class CoreBargeBowGoal extends Goal {
    /** Closer than this the Barge backs off before anything else. */
    public static final double TOO_CLOSE = 4.0;
    /** Inside this, with a clear arc, it steps back from the target. */
    public static final double NEAR = 6.0;
    /** Past this, with a clear arc, it walks toward the target. */
    public static final double FAR = 12.0;
    /** Farthest it shoots or searches once the path to the target has been found blocked. */
    public static final double LONG = 24.0;

    /**
     * Twenty ticks is a full draw: BowItem.getPowerForTime gives full power at 20 ticks of use.
     */
    private static final int DRAW_TICKS = 20;
    private static final int COOLDOWN_TICKS = 20;
    /**
     * Ticks between searches for a spot with a clear arc. The wait is tripled after a search finds
     * nothing, because each search runs many arc simulations.
     */
    private static final int SPOT_SEARCH_TICKS = 20;
    private static final int SPOT_RANGE = 8;
    /**
     * Arrow speed in blocks per tick, used to lead the aim in both arc simulations.
     */
    private static final double SPEED = 1.6;
    /** It neither starts a draw nor looses closer than this. */
    private static final double LOOSE_FROM = TOO_CLOSE + 0.5;

    private final CoreBargeEntity barge;
    private int cooldown;
    private int arcCheck;
    private int spotSearch;
    private boolean arcClear;
    private Vec3 spot;
    /** Where the target stood when the path to it was found to come up short. */
    private Vec3 blockedAt;
    private BlockPos wayDown;
    private LivingEntity lastTarget;

    public CoreBargeBowGoal(CoreBargeEntity barge) {
        this.barge = barge;
        // MOVE and LOOK keep other goals claiming those flags from running at the same time.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean holdingBow() {
        return barge.isHolding(Items.BOW);
    }

    @Override
    public boolean canUse() {
        LivingEntity target = barge.getTarget();
        return target != null && target.isAlive() && holdingBow();
    }

    @Override
    public boolean canContinueToUse() {
        // Stays active while the bow is still drawn, even once the target is gone.
        return (canUse() || barge.isUsingItem()) && holdingBow();
    }

    @Override
    public void start() {
        barge.setAggressive(true);
        arcCheck = 0;
        spotSearch = 0;
        spot = null;
        blockedAt = null;
        lastTarget = null;
        wayDown = null;
    }

    @Override
    public void stop() {
        barge.setAggressive(false);
        if (barge.isUsingItem()) {
            barge.stopUsingItem();
        }
        spot = null;
        if (wayDown != null) {
            CoreWayfinder.stop(barge);
        }
        wayDown = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = barge.getTarget();
        if (target == null || !target.isAlive()) {
            if (barge.isUsingItem()) {
                barge.stopUsingItem();
            }
            return;
        }
        // A new target makes every remembered spot, blocked position and way down stale, so all of
        // them are dropped.
        if (target != lastTarget) {
            lastTarget = target;
            blockedAt = null;
            spot = null;
            spotSearch = 0;
            arcCheck = 0;
            if (wayDown != null) {
                CoreWayfinder.stop(barge);
            }
            wayDown = null;
        }
        // The blocked mark only holds while the target stays within 3 blocks of where it was
        // recorded.
        if (blockedAt != null && target.position().distanceTo(blockedAt) > 3.0) {
            blockedAt = null;
        }
        double range = barge.distanceTo(target);
        // The arc simulation is costly, so it is only rechecked every few ticks.
        if (--arcCheck <= 0) {
            // The arc must be clear, and the Barge must also have direct sight of the target.
            arcClear = arcClear(barge.position(), target) && barge.getSensing().hasLineOfSight(target);
            arcCheck = 5;
        }

        barge.getLookControl().setLookAt(target, 30.0F, 30.0F);
        move(target, range);

        if (barge.isUsingItem()) {
            // A full draw is held rather than loosed while the target is inside LOOSE_FROM.
            if (barge.getTicksUsingItem() >= DRAW_TICKS && range >= LOOSE_FROM) {
                int drawn = barge.getTicksUsingItem();
                barge.stopUsingItem();
                barge.performRangedAttack(target, BowItem.getPowerForTime(drawn));
                cooldown = COOLDOWN_TICKS;
            }
        } else if (--cooldown <= 0 && arcClear && range >= LOOSE_FROM && range <= (blockedAt != null ? LONG : 14.0)
                && barge.getSensing().hasLineOfSight(target)) {
            barge.startUsingItem(ProjectileUtil.getWeaponHoldingHand(barge, Items.BOW));
        }
    }

    private void move(LivingEntity target, double range) {
        PathNavigation navigation = barge.getNavigation();

        // Too close to shoot: back away from the target first.
        if (range < TOO_CLOSE) {
            spot = null;
            Vec3 away = DefaultRandomPos.getPosAway(barge, 10, 4, target.position());
            if (away != null && away.distanceTo(target.position()) > range) {
                navigation.moveTo(away.x, away.y, away.z, 1.25);
            }
            return;
        }

        if (!arcClear) {
            if (clearLeaves(target)) {
                return;
            }
            if (--spotSearch <= 0) {
                spot = clearSpot(target, range);
                // If a spot is found, it is re-searched after 20 ticks; if not, after 60.
                spotSearch = spot == null ? SPOT_SEARCH_TICKS * 3 : SPOT_SEARCH_TICKS;
            }
            if (spot != null) {
                // A reachable spot with a clear arc takes priority over building down.
                if (wayDown != null) {
                    CoreWayfinder.stop(barge);
                    wayDown = null;
                }
                navigation.moveTo(navigation.createPath(BlockPos.containing(spot), 0), 1.0);
                return;
            }
            // No spot with a clear arc nearby: close in on the target instead.
            approach(target);
            return;
        }

        spot = null;
        if (wayDown != null) {
            CoreWayfinder.stop(barge);
            wayDown = null;
        }

        if (range > FAR) {
            // The path to the target is known to come up short, so it waits here rather than
            // re-pathing every tick.
            if (blockedAt != null) {
                navigation.stop();
                return;
            }
            navigation.moveTo(target, 1.0);
            Path path = navigation.getPath();
            // No path while standing, or a path that ends right where the Barge stands: blocked.
            if (path == null ? barge.onGround()
                    : !path.canReach() && path.getEndNode() != null
                    && path.getEndNode().asBlockPos().distManhattan(barge.blockPosition()) <= 1) {
                blockedAt = target.position();
            }
        } else if (range < NEAR) {
            Vec3 away = DefaultRandomPos.getPosAway(barge, 8, 3, target.position());
            if (away != null && away.distanceTo(target.position()) > range) {
                navigation.moveTo(away.x, away.y, away.z, 1.0);
            }
        } else {
            navigation.stop();
        }
    }

    /**
     * Breaks the first block on the arrow's arc when it is a natural (non-persistent) leaf within
     * reach. Returns whether the Barge is busy doing so.
     */
    private boolean clearLeaves(LivingEntity target) {
        BlockPos blocker = arcObstacle(barge.position(), target);
        if (blocker == null || !barge.level().getBlockState(blocker).is(BlockTags.LEAVES)
                || barge.level().getBlockState(blocker).getValue(LeavesBlock.PERSISTENT)
                || barge.getEyePosition().distanceToSqr(Vec3.atCenterOf(blocker)) > 20.25) { // 4.5 squared
            return false;
        }
        barge.getNavigation().stop();
        // Until UnitBlockBreaking.ready allows the break, the Barge stands still and this still
        // counts as busy.
        if (UnitBlockBreaking.ready(barge, blocker)) {
            barge.level().destroyBlock(blocker, true, barge);
            // The leaf is gone, so the arc is re-simulated on the next tick.
            arcCheck = 0;
        }
        return true;
    }

    /** The first block the simulated arrow hits before reaching the target, or null if none. */
    private BlockPos arcObstacle(Vec3 from, LivingEntity target) {
        Vec3 eye = new Vec3(from.x, from.y + barge.getEyeHeight() - 0.1, from.z);
        Vec3 velocity = CoreBargeEntity.leadAim(eye, target, SPEED).scale(SPEED);
        AABB hitbox = target.getBoundingBox().inflate(0.3);
        // Unlike arcClear, this has no distance cut-off; it follows the arrow for up to 100 ticks.
        for (int tick = 0; tick < 100; tick++) {
            Vec3 next = eye.add(velocity);
            if (hitbox.clip(eye, next).isPresent() || hitbox.contains(next)) {
                return null;
            }
            HitResult hit = barge.level().clip(
                    new ClipContext(eye, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, barge));
            if (hit.getType() == HitResult.Type.BLOCK) {
                return ((BlockHitResult) hit).getBlockPos();
            }
            eye = next;
            // Vanilla arrow physics: the arrow moves, then velocity keeps 99% and drops by 0.05 in
            // y each tick.
            velocity = velocity.scale(0.99).add(0, -0.05, 0);
        }
        return null;
    }

    private void approach(LivingEntity target) {
        PathNavigation navigation = barge.getNavigation();
        if (wayDown == null) {
            navigation.moveTo(target, 1.0);
            Path path = navigation.getPath();
            // If the path reaches the target, or at least leads somewhere away from here, it is
            // followed.
            if (path != null && (path.canReach() || path.getEndNode() != null
                    && path.getEndNode().asBlockPos().distManhattan(barge.blockPosition()) > 1)) {
                return;
            }
            // A Barge in the air waits for landing before judging the path.
            if (!barge.onGround()) {
                return;
            }
            if (blockedAt == null) {
                // First time the path comes up short: remember it and search for a spot again.
                blockedAt = target.position();
                spotSearch = 0;
                navigation.stop();
                return;
            }
            // The Barge only builds down to a target at least 3 blocks below it.
            if (target.getY() > barge.getY() - 3.0) {
                navigation.stop();
                return; // Not far enough below to build down to.
            }
            wayDown = target.blockPosition();
        }
        if (!(barge.level() instanceof ServerLevel level)) {
            return;
        }
        CoreBlockEntity core = barge.obriRo$getCore(level).orElse(null);
        // With no core, or if descending fails, wayDown is cleared and the same checks run again
        // next tick.
        if (core == null || !CoreWayfinder.descend(barge, core, wayDown)) {
            wayDown = null;
            return;
        }
        UnitMind.think(barge, "Building its way down to a shot at " + target.getName().getString(),
                wayDown);
    }

    /**
     * Breadth-first search over nearby standable cells for one within range of the target from
     * which the arc is clear at the center and at four offsets around it.
     */
    private Vec3 clearSpot(LivingEntity target, double range) {
        Level level = barge.level();
        BlockPos start = barge.blockPosition();
        // Once blocked, the reach is the current range plus one, capped at LONG: a range of 10
        // gives 11. Otherwise it is a fixed 13.
        double reach = blockedAt != null ? Math.min(LONG, range + 1.0) : 13.0;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos feet = queue.poll();
            // The start cell is never a candidate. The reference compare works because the queued
            // start object is the one polled.
            if (feet != start) {
                Vec3 spot = Vec3.atBottomCenterOf(feet);
                double here = spot.distanceTo(target.position());
                // A spot must be at least 5 blocks from the target. The four ±0.25 offsets check
                // that the arc survives the Barge standing off-center in the cell.
                if (here >= 5.0 && here <= reach && arcClear(spot, target) && seesFrom(spot, target)
                        && arcClear(spot.add(0.25, 0, 0.25), target)
                        && arcClear(spot.add(-0.25, 0, -0.25), target)
                        && arcClear(spot.add(0.25, 0, -0.25), target)
                        && arcClear(spot.add(-0.25, 0, 0.25), target)) {
                    return spot;
                }
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos beside = feet.relative(direction);
                // The search stays inside a 17 by 17 column square centred on the start.
                if (Math.abs(beside.getX() - start.getX()) > SPOT_RANGE
                        || Math.abs(beside.getZ() - start.getZ()) > SPOT_RANGE) {
                    continue;
                }
                // One block up, level, or down through open space as far as three blocks.
                for (int dy = 1; dy >= -3; dy--) {
                    BlockPos next = beside.offset(0, dy, 0);
                    if (standable(level, next)) {
                        if (seen.add(next)) {
                            queue.add(next);
                        }
                        if (dy <= 0) {
                            break;
                        }
                    } else if (dy <= 0 && (!clear(level, next) || !clear(level, beside.above()))) {
                        break;
                    }
                }
            }
        }
        return null;
    }

    private static boolean clear(Level level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A cell is standable with a sturdy floor, three collision-free cells from feet up, no fluid
     * at feet or head, and a loaded chunk.
     */
    private static boolean standable(Level level, BlockPos feet) {
        return level.hasChunkAt(feet)
                && level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getBlockState(feet.above(2)).getCollisionShape(level, feet.above(2)).isEmpty()
                && level.getFluidState(feet).isEmpty() && level.getFluidState(feet.above()).isEmpty();
    }

    private boolean seesFrom(Vec3 spot, LivingEntity target) {
        Vec3 eye = new Vec3(spot.x, spot.y + barge.getEyeHeight(), spot.z);
        return barge.level().clip(new ClipContext(eye, target.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, barge)).getType() == HitResult.Type.MISS;
    }

    /** Would the Barge's own arrow reach the target without hitting a block? Leads and all. */
    public boolean arcClear(Vec3 from, LivingEntity target) {
        Vec3 eye = new Vec3(from.x, from.y + barge.getEyeHeight() - 0.1, from.z);
        Vec3 velocity = CoreBargeEntity.leadAim(eye, target, SPEED).scale(SPEED);
        AABB hitbox = target.getBoundingBox().inflate(0.3);
        // Give up once the arrow has flown well past the target's distance.
        double needed = eye.distanceTo(target.position()) + 4.0;
        for (int tick = 0; tick < 100; tick++) {
            Vec3 next = eye.add(velocity);
            if (hitbox.clip(eye, next).isPresent() || hitbox.contains(next)) {
                return true;
            }
            HitResult hit = barge.level().clip(
                    new ClipContext(eye, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, barge));
            if (hit.getType() != HitResult.Type.MISS) {
                return false;
            }
            eye = next;
            velocity = velocity.scale(0.99).add(0, -0.05, 0);
            if (eye.distanceTo(from) > needed) {
                return false;
            }
        }
        return false;
    }

}
