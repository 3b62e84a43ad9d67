package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * <b>A breach gets a garrison</b>.
 *
 * <p>When a player breaks a SubCore's cord (or, if enabled, any of the colony's veins), or someone
 * is caught in the Sap Web, the nearest free Brutes and Barges are sent to guard the spot until
 * things there stay quiet. A further break near a standing order only refreshes it.
 *
 * <p>Squad sizes, call range and guard time are {@link ColonyConfig} values, read at call time.
 */
public final class ColonyBreaches {
    /** Any further break within this of a standing order joins it instead of raising a new one. */
    static final double JOIN_RANGE = 16.0;
    /** A Guard farther than this from its spot walks back to it. */
    static final int HOME = 4;
    /** How far from its spot a Guard looks for threats. */
    static final int GUARD_RANGE = 12;
    /** Within this of the spot a unit counts as arrived. */
    static final double ARRIVED = 6.0;
    /** After this long since the order, a unit counts as there even if it never arrived. */
    static final long GIVE_UP_TICKS = 1800L;

    public static boolean anyVein() { return ColonyConfig.get(ColonyConfig.BREACH_ANY_VEIN); }
    public static int squadBrutes() { return ColonyConfig.get(ColonyConfig.BREACH_SQUAD_BRUTES); }
    public static int squadBarges() { return ColonyConfig.get(ColonyConfig.BREACH_SQUAD_BARGES); }
    public static int callRange() { return ColonyConfig.get(ColonyConfig.BREACH_CALL_RANGE); }
    public static long guardTicks() { return ColonyConfig.ticks(ColonyConfig.BREACH_GUARD_SECONDS); }

    /** One standing order: a spot and the squad guarding it. */
    private static final class Order {
        /**
         * units keeps insertion order, so Brutes come first, each group nearest first. A unit
         * stays in arrived until the order ends.
         */
        final BlockPos spot; final long since; final Set<UUID> units = new LinkedHashSet<>();
        final Set<UUID> arrived = new HashSet<>(); long quietSince; final String what;

        Order(BlockPos spot, long now, String what) {
            this.spot = spot; this.since = now; this.quietSince = now; this.what = what;
        }
    }

    private final List<Order> orders = new ArrayList<>();
    private final Map<UUID, Order> byUnit = new HashMap<>();
    private int breaches, sent;

    public int orders() { return orders.size(); }
    public int breaches() { return breaches; }

    /** Where one of our units has been sent to guard a breach, or null if it has not been. */
    @Nullable
    public BlockPos sentTo(LivingEntity unit) {
        Order order = byUnit.get(unit.getUUID());
        return order == null ? null : order.spot;
    }

    /** The units of the order nearest this spot, or empty if there is none. */
    public List<UUID> unitsAt(BlockPos spot) {
        Order order = near(spot);
        return order == null ? List.of() : List.copyOf(order.units);
    }

    @Nullable
    private Order near(BlockPos spot) {
        // The search starts at JOIN_RANGE² (256), so only orders within 16 blocks match. With <=,
        // a tie goes to the later order in the list.
        Order best = null; double bestDist = JOIN_RANGE * JOIN_RANGE;
        for (Order order : orders) {
            double dist = order.spot.distSqr(spot);
            if (dist <= bestDist) { best = order; bestDist = dist; }
        }
        return best;
    }

    /** The nearest live colony whose SubCore cord (or, if enabled, any vein) is at this spot. */
    public static Optional<CoreBlockEntity> ownerOf(ServerLevel level, BlockPos pos) {
        return LoadedCoreIndex.loaded(level).stream()
                .filter(core -> !core.colonyOver()
                        && (core.subCores().conduitAt(core, pos)
                            || (anyVein() && core.tendrils().grew(pos))))
                .min(Comparator.comparingDouble(core -> core.getBlockPos().distSqr(pos)));
    }

    /**
     * The player broke the colony at this spot: send a squad to guard it. If an order already
     * stands near the spot, it is only kept from going quiet.
     */
    public void broken(CoreBlockEntity core, ServerLevel level, BlockPos pos,
                              Player player) {
        // A breach counts as the player mining the colony's flesh.
        core.onFleshMined(player);

        // This counts every break, including those that only refresh an order or find no free
        // units.
        breaches++;
        long now = level.getGameTime();
        Order order = near(pos);
        // A refresh only resets the quiet clock; it sends no new units.
        if (order != null) { order.quietSince = now; return; }
        order = new Order(pos.immutable(), now, "the breach");

        int brutes = pick(core, level, order, CoreBruteEntity.class, squadBrutes());
        int barges = pick(core, level, order, CoreBargeEntity.class, squadBarges());
        ObriRoMod.LOGGER.info("Core at {}: {} broke {} at {}: {} Brute(s) and {} Barge(s) sent to guard the breach",
                core.getBlockPos().toShortString(), player.getName().getString(),
                core.subCores().conduitAt(core, pos) ? "its SubCore's cord" : "its veins", pos.toShortString(), brutes, barges);
        // With no free units, nothing is stored, so the next nearby break tries again for a fresh
        // squad. Units picked here are already recorded in byUnit.
        if (order.units.isEmpty()) return;
        orders.add(order);
        sent += order.units.size();
    }

    /**
     * Someone is caught in the Sap Web: send a squad to that spot, or refresh a standing order
     * near it. Returns the number of units guarding the spot.
     */
    public int webCatch(CoreBlockEntity core, ServerLevel level, BlockPos pos, LivingEntity body) {
        long now = level.getGameTime();
        Order order = near(pos);
        if (order != null) { order.quietSince = now; return order.units.size(); }
        order = new Order(pos.immutable(), now, "the Sap Web");
        int brutes = pick(core, level, order, CoreBruteEntity.class, squadBrutes());
        int barges = pick(core, level, order, CoreBargeEntity.class, squadBarges());
        ObriRoMod.LOGGER.info("Core at {}: {} is caught in its Sap Web at {}: {} Brute(s) and {} Barge(s) sent",
                core.getBlockPos().toShortString(), body.getName().getString(), pos.toShortString(), brutes, barges);
        if (order.units.isEmpty()) return 0;
        orders.add(order);
        sent += order.units.size();
        return order.units.size();
    }

    private <T extends Mob> int pick(CoreBlockEntity core, ServerLevel level, Order order, Class<T> kind, int count) {
        if (count <= 0) return 0;
        Vec3 at = Vec3.atCenterOf(order.spot);
        // The box query is only a coarse bound. This squared range trims it to a sphere of
        // callRange around the spot's centre.
        double range = (double) callRange() * callRange();
        List<T> sentNow = level.getEntitiesOfClass(kind, new AABB(order.spot).inflate(callRange()),
                        unit -> unit.distanceToSqr(at) <= range && free(core, unit))
                .stream()
                .sorted(Comparator.comparingDouble(unit -> unit.distanceToSqr(at)))
                .limit(count).toList();
        for (T unit : sentNow) {
            order.units.add(unit.getUUID());
            byUnit.put(unit.getUUID(), order);
        }
        return sentNow.size();
    }

    /** Free for mending work and not already sent to a breach or a mending job. */
    private boolean free(CoreBlockEntity core, Mob unit) {
        // A unit is never on two orders at once, nor on a breach and a mending job together.
        return ColonyMending.free(core, unit)
                && !byUnit.containsKey(unit.getUUID())
                && core.carcasses().mending().sentTo(unit) == null;
    }

    public void tick(CoreBlockEntity core, ServerLevel level) {
        if (orders.isEmpty()) return;
        long now = level.getGameTime();
        // The loops run over copies because end() and the removals below change these collections
        // while they are walked.
        for (Order order : List.copyOf(orders)) {
            if (core.colonyOver()) { end(core, order, "the colony is over"); continue; }
            boolean busy = false;
            for (UUID id : List.copyOf(order.units)) {
                // This also drops units that are not loaded, because the level lookup does not
                // find them.
                if (!(level.getEntity(id) instanceof Mob unit) || !unit.isAlive()
                        || !core.ownsUnit(unit)
                        || ColonyCarry.carried(unit) != null
                        || ColonyWithering.withering(unit)) {
                    order.units.remove(id);
                    byUnit.remove(id);
                    continue;
                }
                if (unit.distanceToSqr(Vec3.atCenterOf(order.spot)) <= ARRIVED * ARRIVED) order.arrived.add(id);
                // GIVE_UP_TICKS is 1800 ticks, 90 s at 20 ticks per second. After that, a unit
                // that never arrived stops holding the order open.
                boolean there = order.arrived.contains(id) || now - order.since >= GIVE_UP_TICKS;
                // A unit still fighting or still on its way keeps the order from going quiet.
                if (unit.getTarget() != null || !there) busy = true;
            }
            if (order.units.isEmpty()) { end(core, order, "its squad is gone"); continue; }
            // A busy order keeps restarting its quiet clock. It ends only after guardTicks() in a
            // row with every unit arrived and without a target.
            if (busy) { order.quietSince = now; continue; }
            if (now - order.quietSince >= guardTicks()) end(core, order, "nothing came for " + guardTicks() / 20L + " s");
        }
    }

    private void end(CoreBlockEntity core, Order order, String why) {
        orders.remove(order);
        // Clearing byUnit frees these units for new orders and mending work.
        for (UUID id : order.units) byUnit.remove(id);
        ObriRoMod.LOGGER.info("Core at {}: the squad at {} at {} goes back to work ({})",
                core.getBlockPos().toShortString(), order.what, order.spot.toShortString(), why);
    }

    /**
     * Stand guard while ordered: attack threats near the spot and walk back to it when drawn off.
     * False if the unit has a target already, is not on an order, or just found a threat.
     */
    public static boolean guard(Mob unit, CoreBlockEntity core) {
        if (!(unit.level() instanceof ServerLevel level) || unit.getTarget() != null) return false;
        Order order = core.breaches().byUnit.get(unit.getUUID());
        if (order == null) return false;
        Vec3 home = Vec3.atCenterOf(order.spot);
        // Adding the entity id spreads the guards' scans across different ticks, so they do not
        // all search on the same tick.
        int t = unit.tickCount + unit.getId();
        // Look for something to attack near the spot every half second, not every tick.
        if (t % 10 == 0) {
            double range = GUARD_RANGE * GUARD_RANGE;
            LivingEntity threat = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(order.spot).inflate(GUARD_RANGE),
                    other -> other.isAlive() && other.distanceToSqr(home) <= range
                            && CoreTargeting.shouldAttack(unit, other)).stream()
                    .min(Comparator.comparingDouble(unit::distanceToSqr)).orElse(null);
            if (threat != null) { unit.setTarget(threat); return false; }
        }
        // The unit walks back beyond 4 blocks and holds still within them.
        if (unit.distanceToSqr(home) > HOME * HOME) ColonyMending.walk(level, unit, order.spot, t);
        else unit.getNavigation().stop();
        UnitMind.think(unit, "Guarding " + order.what + " at " + order.spot.toShortString(), order.spot);
        return true;
    }

    /** One status line on the guarded breaches, or empty if there are none. */
    public String status(ServerLevel level) {
        if (orders.isEmpty()) return "";
        int brutes = 0, barges = 0;
        for (Order order : orders) for (UUID id : order.units) {
            // Units not loaded at the moment are counted as neither kind.
            if (level.getEntity(id) instanceof CoreBruteEntity) brutes++;
            else if (level.getEntity(id) instanceof CoreBargeEntity) barges++;
        }
        return orders.size() + (orders.size() == 1 ? " breach" : " breaches") + " guarded ("
                + ColonyNames.count(brutes, "Brute Guard") + ", " + ColonyNames.count(barges, "Scout Guard") + ")";
    }
}
