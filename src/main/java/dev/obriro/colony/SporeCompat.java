package dev.obriro.colony;

import net.minecraft.world.entity.Mob;

/** Compatibility with the companion spore mod. */
public final class SporeCompat {
    private SporeCompat() {}

    /** Whether the unit is busy with spore work (it then neither patrols nor escorts). */
    public static boolean busy(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }
}
