package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A unit's death rush: while its colony's death line counts down, the unit gives up patrols,
 * escorts and guard posts and goes all out at one enemy near the dead Core, wherever it is.
 */
public final class ColonyDeathRush {
    /** Players this close to the dead Core are rushed. */
    static final double RANGE = 48.0;

    private ColonyDeathRush() {}

    /** The unit's current death-rush target, or null when it is not rushing. */
    public static @Nullable LivingEntity target(ServerLevel level, Mob unit, @Nullable CoreBlockEntity core) {
        if (!(unit instanceof CoreLinked linked) || ColonyWithering.withering(unit) || ColonyCoreRebuild.rebuilding(unit)) {
            return null;
        }
        UUID id = core != null ? core.coreId() : linked.obriRo$getCoreId();
        long now = level.getGameTime();
        ColonyWithering.Death death = id == null ? null : ColonyWithering.get(level).death(id)
                .filter(line -> line.counting() && !line.over(now)).orElse(null);
        if (death == null) {
            return null;
        }
        Vec3 dead = Vec3.atCenterOf(death.core());
        // The enemy it already fights stays its target while it is near the dead Core.
        LivingEntity current = unit.getTarget();
        if (current != null && current.isAlive() && current.distanceToSqr(dead) <= RANGE * RANGE) {
            return current;
        }
        return level.players().stream()
                .filter(player -> rushable(player) && player.distanceToSqr(dead) <= RANGE * RANGE)
                .min(Comparator.comparingDouble(unit::distanceToSqr))
                .orElse(null);
    }

    private static boolean rushable(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative();
    }
}
