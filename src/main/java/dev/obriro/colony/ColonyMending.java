package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * <b>A Core whose carcass is cut off sends units to mend it.</b>
 *
 * <p>Per cut-off carcass the Core sends at most one Worker and one Brute, the nearest free unit of each kind:
 * the Worker mends the trail at the gap, the Brute guards the carcass. After {@link #GIVE_UP_TICKS} without
 * the carcass being joined again the Core lets it go for {@link #LET_GO_TICKS} and its units come home.
 *
 * <p>Nothing is sent while {@link ColonyConfig#SEVERED_DRAWS_UNITS} is off.
 */
public final class ColonyMending {

    /** How close a Worker must be to the gap to mend it. */
    static final double REACH = 4.0;
    /** How far from the Worker one mend reaches. */
    static final double MEND_REACH = 6.0;
    /** The length of one walking leg; closer than this a unit walks straight to its work position. */
    static final double LEG = 20.0;
    static final int HOME = 4;

    /** How far off the carcass a guard looks for threats. */
    static final int GUARD_RANGE = 12;

    /** How long the Core sends for one carcass before its units come home (90 s). */
    static final long GIVE_UP_TICKS = 1_800L;
    /** After giving up: how long before the same carcass may cost units again (60 s). */
    static final long LET_GO_TICKS = 1_200L;
    /** Units are assigned only every this many ticks with a cut-off carcass, not every tick. */
    static final int ASSIGN_EVERY = 5;

    public static boolean on() {
        return ColonyConfig.get(ColonyConfig.SEVERED_DRAWS_UNITS);
    }

    /** How far from a carcass a free unit may be picked. */
    public static int callRange() {
        return ColonyConfig.get(ColonyConfig.SEVERED_CALL_RANGE);
    }

    /** Who is sent for one cut-off carcass. */
    private static final class Order {
        final BlockPos carcass;
        final long since;
        @Nullable UUID worker; // the mender
        @Nullable UUID brute;  // the guard

        Order(BlockPos carcass, long since) {
            this.carcass = carcass;
            this.since = since;
        }
    }

    /** carcass {@link BlockPos#asLong} {@code ->} the order. */
    private final Map<Long, Order> orders = new HashMap<>();
    /** unit {@link UUID} {@code ->} the one carcass it was sent to (a unit mends one gap). */
    private final Map<UUID, Long> byUnit = new HashMap<>();
    /** carcass {@code ->} earliest game time to send again (see {@link #LET_GO_TICKS}). */
    private final Map<Long, Long> letGo = new HashMap<>();

    /**
     * Counts only the ticks that have something cut off; drives the every-fifth-tick assignment.
     */
    private int looks;
    private int cellsMended;
    private int mended;

    public int cellsMended() { return cellsMended; }

    /** How many carcasses with an order were found joined again. */
    public int mendedCount() { return mended; }

    /** The number of open orders. */
    public int orders() { return orders.size(); }

    /** The carcass a unit is on its way to, if it was sent: exactly one gap per unit. */
    @org.jetbrains.annotations.Nullable
    public BlockPos sentTo(net.minecraft.world.entity.LivingEntity unit) {
        Long key = byUnit.get(unit.getUUID());
        return key == null ? null : BlockPos.of(key);
    }

    /** What {@link #tick} sent to one cut-off carcass: the Worker (mends) and the Brute (guards). */
    public List<UUID> unitsAt(BlockPos carcass) {
        Order order = orders.get(carcass.asLong());
        // Always two entries, worker then brute, so callers can read index 0 and 1 even without an
        // order.
        return order == null ? Arrays.asList(null, null) : Arrays.asList(order.worker, order.brute);
    }

    void tick(CoreBlockEntity core, ServerLevel level, List<BlockPos> severed) {
        long now = level.getGameTime();

        // What is still cut off, read fresh.
        Set<Long> state = new HashSet<>();
        // With the config off, the set stays empty. Every open order is then released below and
        // nothing new is sent.
        if (on()) for (BlockPos carcass : severed) state.add(carcass.asLong());

        // Orders whose carcass is no longer cut off release their units; a carcass joined again counts as mended.
        for (Order order : List.copyOf(orders.values())) {
            long key = order.carcass.asLong();
            if (!state.contains(key)) {
                // A carcass missing from the set is either joined again or mending is off; only
                // the joined case counts as mended.
                if (core.carcasses().joinedNow(order.carcass)) {
                    mended++;
                    ObriRoMod.LOGGER.info("Core at {}: the cut-off carcass at {} is joined again: its units go back to work",
                            core.getBlockPos().toShortString(), order.carcass.toShortString());
                }
                release(order);
                continue;
            }
            // Given up: let the carcass go for a while.
            if (now - order.since > GIVE_UP_TICKS) {
                letGo.put(key, now + LET_GO_TICKS);
                ObriRoMod.LOGGER.info("Core at {}: the cut-off carcass at {} could not be mended in {} s: let go for {} s",
                        core.getBlockPos().toShortString(), order.carcass.toShortString(), GIVE_UP_TICKS / 20, LET_GO_TICKS / 20);
                release(order);
                continue;
            }
            // A unit that is no longer there is not holding anything: send again next round.
            if (order.worker != null && !held(core, level, order.worker)) {
                byUnit.remove(order.worker);
                order.worker = null;
            }
            if (order.brute != null && !held(core, level, order.brute)) {
                byUnit.remove(order.brute);
                order.brute = null;
            }
        }
        // Expired entries go, and so do carcasses no longer cut off, so a carcass cut off again
        // later gets units at once.
        letGo.entrySet().removeIf(entry -> entry.getValue() <= now || !state.contains(entry.getKey()));

        // When nothing is cut off, the counter does not advance. Assignment then runs on every
        // fifth tick with something cut off.
        if (state.isEmpty() || ++looks % ASSIGN_EVERY != 0) return;
        for (long key : state) {
            if (letGo.containsKey(key)) continue;
            BlockPos carcass = BlockPos.of(key);
            // An existing order keeps its original time, so the give-up clock is not reset by
            // later picks.
            Order order = orders.computeIfAbsent(key, ignored -> new Order(carcass, now));
            if (order.worker == null) order.worker = pick(core, level, carcass, CoreWorkerEntity.class, order);
            if (order.brute == null) order.brute = pick(core, level, carcass, CoreBruteEntity.class, order);
            // Nobody was free: do not remember an empty order as if someone is coming.
            if (order.worker == null && order.brute == null && now == order.since) orders.remove(key);
        }
    }

    private void release(Order order) {
        orders.remove(order.carcass.asLong());
        if (order.worker != null) byUnit.remove(order.worker);
        if (order.brute != null) byUnit.remove(order.brute);
    }

    private static boolean held(CoreBlockEntity core, ServerLevel level, UUID id) {
        // Looser than free: a sent unit that has a target, tends a fire or is in a squad still
        // holds its place.
        return level.getEntity(id) instanceof net.minecraft.world.entity.Mob unit
                && unit.isAlive() && core.ownsUnit(unit)
                && ColonyCarry.carried(unit) == null
                && !core.subCores().carries(id)
                && !ColonyWithering.withering(unit);
    }

    /** The nearest free unit of the kind within {@link #callRange()} that was not sent elsewhere yet. */
    @Nullable
    private <T extends Mob> UUID pick(CoreBlockEntity core, ServerLevel level, BlockPos carcass, Class<T> kind, Order order) {
        Vec3 here = Vec3.atCenterOf(carcass);
        // The box reaches farther at its corners than along the axes. Units already in byUnit are
        // excluded, so a unit is never sent to two carcasses.
        T unit = level.getEntitiesOfClass(kind,
                        new AABB(carcass).inflate(ColonyConfig.get(ColonyConfig.SEVERED_CALL_RANGE)),
                        each -> free(core, each) && !byUnit.containsKey(each.getUUID()))
                .stream()
                .min(Comparator.comparingDouble(each -> each.distanceToSqr(here)))
                .orElse(null);
        if (unit == null) return null;
        // Registered at once, so later carcasses in the same round cannot pick this unit too.
        byUnit.put(unit.getUUID(), carcass.asLong());
        ObriRoMod.LOGGER.info("Core at {}: a {} goes to the cut-off carcass at {} ({} blocks off) to {} it",
                core.getBlockPos().toShortString(),
                unit instanceof CoreWorkerEntity ? "Worker" : "Brute", carcass.toShortString(),
                (int) Math.sqrt(unit.distanceToSqr(here)),
                unit instanceof CoreWorkerEntity ? "mend" : "guard");
        return unit.getUUID();
    }

    /** A unit the Core can spare: alive, its own, without a target, carrying nothing, not held by a sub-Core,
     *  not tending a fire or in a squad, no sub-Core guard and not withering. */
    public static boolean free(CoreBlockEntity core, net.minecraft.world.entity.Mob unit) {
        return unit.isAlive() && core.ownsUnit(unit)
                && unit.getTarget() == null
                && ColonyCarry.carried(unit) == null
                && !core.subCores().carries(unit.getUUID())
                && core.fires().fireFor(unit) == null
                && !core.fires().inSquad(unit)
                && !ColonySubCores.isGuard(unit)
                && !ColonyWithering.withering(unit);
    }

    // --------------------------------------------------------------------------- the units' goals

    /**
     * A sent unit's whole behaviour: go to the carcass and work it. A Worker mends the trail at the gap, a
     * Brute guards the carcass.
     *
     * @return whether this handled the unit; {@code false} when it has no order or a guard just took a target
     */
    public static boolean mend(net.minecraft.world.entity.Mob unit, CoreBlockEntity core) {
        if (!(unit.level() instanceof ServerLevel level) || unit.getTarget() != null) {
            return false;
        }
        ColonyMending mending = core.carcasses().mending();
        Long key = mending.byUnit.get(unit.getUUID());
        if (key == null) {
            return false;
        }
        Order order = mending.orders.get(key);
        if (order == null) {
            mending.byUnit.remove(unit.getUUID());
            return false;
        }
        // The entity id offsets the tick so sent units do not all act on the same tick.
        int t = unit.tickCount + unit.getId();

        if (unit instanceof CoreWorkerEntity) {
            BlockPos gap = core.carcasses().gapOf(level, order.carcass);
            // Without a gap the Worker heads for the carcass itself.
            BlockPos goal = gap != null ? gap : order.carcass;
            Vec3 aim = Vec3.atCenterOf(goal);
            // The spot to stand on while mending the gap.
            BlockPos pad = gap == null ? null : core.carcasses().mendSpot(level, order.carcass, gap);
            // Never mend while standing in or on a gone trail cell.
            boolean stranded = core.carcasses().goneTrailCell(level, order.carcass, CoreMovement.feet(unit))
                            || core.carcasses().goneTrailCell(level, order.carcass, CoreMovement.feet(unit).below());
            // REACH 4 is compared squared (16). 2.25 is 1.5 blocks squared, so the Worker must
            // stand within 1.5 blocks of the pad.
            if (gap != null && unit.distanceToSqr(aim) <= REACH * REACH && !stranded
                    && (pad == null || unit.position().distanceToSqr(Vec3.atBottomCenterOf(pad)) <= 2.25)) {
                unit.getNavigation().stop();
                unit.getLookControl().setLookAt(aim.x, aim.y, aim.z);
                // One mend every 20 ticks per Worker.
                if (t % 20 == 0) {
                    unit.swing(InteractionHand.MAIN_HAND);
                    mending.cellsMended += core.carcasses().mendTrail(core, level,
                            order.carcass, unit.position(), MEND_REACH);
                }
                UnitMind.think(unit, "Mending the trail of the cut-off carcass at " + order.carcass.toShortString(), goal);
                return true;
            } else if (pad != null && unit.position().distanceTo(Vec3.atBottomCenterOf(pad)) <= LEG) {
                if (t % 20 == 0 || unit.getNavigation().isDone()) {
                    unit.getNavigation().moveTo(pad.getX() + 0.5, pad.getY(), pad.getZ() + 0.5, 1.0);
                }
            } else {
                // Farther off: walk toward the goal leg by leg.
                walk(level, unit, goal, t);
            }
            UnitMind.think(unit, "Going to mend the trail of the cut-off carcass at " + order.carcass.toShortString(), goal);
            return true;
        }

        // A guard stays within a few blocks of the carcass and fights what comes close to it.
        Vec3 post = Vec3.atCenterOf(order.carcass);
        if (t % 10 == 0) {
            // A guard that just took a target returns false so its combat behaviour takes over
            // this tick.
            if (decide(unit, level, post, order)) return false;
        }
        // Guards walk back once more than 4 blocks (16 squared) from the post.
        if (unit.distanceToSqr(post) > 4.0 * 4.0) {
            walk(level, unit, order.carcass, t);
        } else {
            unit.getNavigation().stop();
        }
        UnitMind.think(unit, "Guarding the cut-off carcass at " + order.carcass.toShortString(), order.carcass);
        return true;
    }

    /**
     * Gives the guard the nearest living entity within {@link #GUARD_RANGE} of its post that it should attack.
     *
     * @return whether the guard got a target
     */
    private static boolean decide(net.minecraft.world.entity.Mob unit, ServerLevel level, Vec3 post, Order order) {
        double range2 = (double) GUARD_RANGE * GUARD_RANGE;
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity each : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(order.carcass).inflate(GUARD_RANGE))) {
            // The box is a cube, so this trims it to a sphere of GUARD_RANGE around the post.
            if (!each.isAlive() || each.distanceToSqr(post) > range2) continue;
            if (!CoreTargeting.shouldAttack(unit, each)) continue;
            // Ranked by distance to the guard, not to the post.
            double distance = unit.distanceToSqr(each);
            if (distance < bestDistance) {
                best = each;
                bestDistance = distance;
            }
        }
        if (best != null) unit.setTarget(best);
        return best != null;
    }

    /**
     * Walks toward {@code carcass}: within {@link #LEG} straight to a work position, from farther off in legs
     * of {@link #LEG} blocks to the ground below each leg's end.
     */
    static void walk(ServerLevel level, net.minecraft.world.entity.Mob unit, BlockPos carcass, int t) {
        Vec3 target = Vec3.atCenterOf(carcass);
        double distance = unit.position().distanceTo(target);
        if (distance <= LEG) {
            CoreMovement.moveToWorkPosition(unit, carcass);
            return;
        }
        // Re-path only every 20 ticks, or when the current path is done or leads away from the target.
        BlockPos aim = unit.getNavigation().getTargetPos();
        // A path ending farther from the target than the unit now stands counts as wrong; at 30
        // blocks off, a path end 35 off re-paths.
        boolean wrongWay = aim == null || aim.distToCenterSqr(target) > distance * distance;
        if (t % 20 != 0 && !unit.getNavigation().isDone() && !wrongWay) return;
        // One leg along the straight line: 50 blocks off, the scale is 20/50 = 0.4, a point 20
        // blocks ahead.
        Vec3 part = unit.position().add(target.subtract(unit.position()).scale(LEG / distance));
        // Raised or lowered to the top solid surface there, ignoring leaves, so the leg ends on
        // the ground.
        BlockPos step = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(part));
        unit.getNavigation().moveTo(step.getX() + 0.5, step.getY(), step.getZ() + 0.5, 1.0);
    }

    // --------------------------------------------------------------------------- status

    String status() {
        // An empty string when nothing is cut off.
        if (orders.isEmpty()) return "";
        int workers = 0;
        int brutes = 0;
        for (Order order : orders.values()) {
            if (order.worker != null) workers++;
            if (order.brute != null) brutes++;
        }
        return orders.size() + " cut off ("
                + ColonyNames.count(workers, ColonyNames.GARDENER) + ", "
                + ColonyNames.count(brutes, ColonyNames.BRUTE_GUARD) + " sent)";
    }

    /** TESTS: who was sent where, rendered as short carcass address and the two UUIDs. */
    public List<String> ordersForTests() {
        List<String> out = new ArrayList<>();
        for (Order order : orders.values()) out.add(order.carcass.toShortString() + " " + order.worker + " " + order.brute);
        return out;
    }
}
