package dev.obriro.colony;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Bodies the colony captures, carries, drags and ties; also read by the client to draw them. */
public final class ColonyCarry {
    private ColonyCarry() {}

    /** Whether the body is a colony captive (it works on the client too). */
    public static boolean captured(LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the body is tied up. */
    public static boolean isTied(LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What this unit carries, or null when it carries nothing. */
    public static @Nullable Entity carried(Mob carrier) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Offset from a dragged body's origin to its ankles. */
    public static double ankleBar(LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where the carrier's hand is, for the rope. */
    public static Vec3 hand(Vec3 carrierAt, float bodyYaw, float height) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A worker's drag of one body. */
    public static final class Drag {
        /** Whether this drag is of the given body. */
        public boolean follows(Entity body) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** The yaw the dragged body lies along, to the frame. */
        public float yaw(float partial) {
            throw new UnsupportedOperationException("not written yet");
        }
    }
}
