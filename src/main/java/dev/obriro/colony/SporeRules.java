package dev.obriro.colony;

import net.minecraft.world.entity.LivingEntity;

/** Rules for bodies that meet the spores of the companion mod. */
public final class SporeRules {
    private SporeRules() {}

    /** Whether the body died of spores (such deaths keep their drops). */
    public static boolean sporesDeath(LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }
}
