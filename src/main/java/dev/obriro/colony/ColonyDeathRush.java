package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/** A unit's death rush: an all-out attack on one target, wherever it is. */
public final class ColonyDeathRush {
    private ColonyDeathRush() {}

    /** The unit's current death-rush target, or null when it is not rushing. */
    public static @Nullable LivingEntity target(ServerLevel level, Mob unit, @Nullable CoreBlockEntity core) {
        throw new UnsupportedOperationException("not written yet");
    }
}
