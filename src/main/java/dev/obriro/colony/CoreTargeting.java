package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/** Who colony units attack. */
public final class CoreTargeting {
    private CoreTargeting() {}

    /** Whether the target is a fair enemy for this unit. */
    public static boolean shouldAttack(Mob unit, LivingEntity target) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The nearest threat the unit can see. */
    public static Optional<LivingEntity> nearestVisibleThreat(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the unit can see the threat. */
    public static boolean canSeeThreat(Mob unit, LivingEntity threat) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the candidate should replace the current target. */
    public static boolean outranks(Mob unit, LivingEntity candidate, LivingEntity current) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Threat ranking: the first in this order is attacked first. */
    public static Comparator<LivingEntity> priority(Mob unit, CoreBlockEntity core) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The unit ignores this target for so many ticks. */
    public static void giveUp(Mob unit, LivingEntity target, int ticks) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the unit still ignores this target. */
    public static boolean givenUp(Mob unit, LivingEntity target) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A box around the colony's claimed chunks. */
    public static AABB claimedArea(ServerLevel level, CoreBlockEntity core) {
        throw new UnsupportedOperationException("not written yet");
    }
}
