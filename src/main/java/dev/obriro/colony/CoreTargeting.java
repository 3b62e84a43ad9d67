package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.ai.CoreKnownDrops;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Who colony units attack. */
public final class CoreTargeting {
    /** Per unit: targets it ignores, by id, until the given game time. */
    private static final Map<Mob, Map<UUID, Long>> GIVEN_UP = new WeakHashMap<>();
    /** How far a unit looks when it has no follow range of its own. */
    private static final double DEFAULT_RANGE = 16.0;

    private CoreTargeting() {}

    /**
     * Whether the target is a fair enemy for this unit: never the colony's own bodies or thralls
     * nor a player in creative or spectator mode; a player only while the unit's Core is angry at
     * them; the pearl hunt's quarry only by its party; monsters always; any other mob only while it
     * hunts or has hurt a colony body, or drops what an open request of the Core wants.
     */
    public static boolean shouldAttack(Mob unit, LivingEntity target) {
        if (target == null || target == unit || !target.isAlive() || target.isRemoved()) return false;
        if (target instanceof CoreLinked || ColonyThralls.is(target)) return false;
        if (target instanceof Player player) {
            if (player.isCreative() || player.isSpectator()) return false;
            CoreBlockEntity core = core(unit);
            return core != null && core.isAngryAt(player);
        }
        CoreBlockEntity core = core(unit);
        Boolean hunt = core == null ? null : core.pearlHunt().attackRule(unit, target);
        if (hunt != null) return hunt;
        if (target instanceof Monster) return true;
        return attacksColony(unit, target)
                || core != null && CoreKnownDrops.hasUnfulfilledDrop((ServerLevel) unit.level(), core, target);
    }

    /** The nearest threat the unit can see. */
    public static Optional<LivingEntity> nearestVisibleThreat(Mob unit) {
        double range = range(unit);
        return unit.level().getEntitiesOfClass(LivingEntity.class, unit.getBoundingBox().inflate(range, range / 2, range),
                        other -> unit.distanceToSqr(other) <= range * range && shouldAttack(unit, other)
                                && !givenUp(unit, other) && canSeeThreat(unit, other)).stream()
                .min(Comparator.comparingDouble(unit::distanceToSqr));
    }

    /** Whether the unit can see the threat. */
    public static boolean canSeeThreat(Mob unit, LivingEntity threat) {
        // Something that just hurt the unit is known to it even when out of sight for a moment.
        return unit.hasLineOfSight(threat) || unit.getLastHurtByMob() == threat && unit.hurtTime > 0;
    }

    /**
     * Whether the candidate should replace the current target: it ranks higher, or ranks the same
     * and is less than half as far, so the unit does not flip between two close foes.
     */
    public static boolean outranks(Mob unit, LivingEntity candidate, LivingEntity current) {
        if (candidate == current) return false;
        CoreBlockEntity core = core(unit);
        int a = rank(unit, core, candidate);
        int b = rank(unit, core, current);
        if (a != b) return a < b;
        return unit.distanceToSqr(candidate) * 4 < unit.distanceToSqr(current);
    }

    /**
     * Threat ranking: the first in this order is attacked first. Whoever hurt the unit or hunts
     * the colony's bodies comes first, then players the Core is angry at, then the rest; nearer before
     * farther within each.
     */
    public static Comparator<LivingEntity> priority(Mob unit, CoreBlockEntity core) {
        return Comparator.<LivingEntity>comparingInt(target -> rank(unit, core, target))
                .thenComparingDouble(unit::distanceToSqr);
    }

    /** The unit ignores this target for so many ticks. */
    public static void giveUp(Mob unit, LivingEntity target, int ticks) {
        long until = unit.level().getGameTime() + ticks;
        Map<UUID, Long> ignored = GIVEN_UP.computeIfAbsent(unit, ignoredUnit -> new HashMap<>());
        long now = unit.level().getGameTime();
        ignored.values().removeIf(end -> end <= now);
        ignored.put(target.getUUID(), until);
    }

    /** Whether the unit still ignores this target. */
    public static boolean givenUp(Mob unit, LivingEntity target) {
        Map<UUID, Long> ignored = GIVEN_UP.get(unit);
        Long until = ignored == null ? null : ignored.get(target.getUUID());
        return until != null && unit.level().getGameTime() < until;
    }

    /** A box around the colony's claimed chunks, the whole height of the level. */
    public static AABB claimedArea(ServerLevel level, CoreBlockEntity core) {
        int minX = core.getBlockPos().getX() >> 4;
        int maxX = minX;
        int minZ = core.getBlockPos().getZ() >> 4;
        int maxZ = minZ;
        for (ChunkPos chunk : core.claims().chunks()) {
            minX = Math.min(minX, chunk.x);
            maxX = Math.max(maxX, chunk.x);
            minZ = Math.min(minZ, chunk.z);
            maxZ = Math.max(maxZ, chunk.z);
        }
        return new AABB(minX * 16, level.getMinBuildHeight(), minZ * 16,
                (maxX + 1) * 16, level.getMaxBuildHeight(), (maxZ + 1) * 16);
    }

    private static int rank(Mob unit, @Nullable CoreBlockEntity core, LivingEntity target) {
        if (attacksColony(unit, target)) return 0;
        if (target instanceof Player player && core != null && core.isAngryAt(player)) return 1;
        return 2;
    }

    /** The target hurt this unit, or hunts one of the colony's bodies or thralls. */
    private static boolean attacksColony(Mob unit, LivingEntity target) {
        if (unit.getLastHurtByMob() == target) return true;
        return target instanceof Mob mob && mob.getTarget() != null
                && (mob.getTarget() instanceof CoreLinked || ColonyThralls.is(mob.getTarget()));
    }

    private static double range(Mob unit) {
        return unit.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE)
                ? unit.getAttributeValue(Attributes.FOLLOW_RANGE) : DEFAULT_RANGE;
    }

    private static @Nullable CoreBlockEntity core(Mob unit) {
        return unit instanceof CoreLinked linked && unit.level() instanceof ServerLevel level
                ? linked.obriRo$getCore(level).orElse(null) : null;
    }
}
