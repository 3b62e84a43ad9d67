package dev.obriro.colony;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Bodies the colony captures, carries, drags and ties; also read by the client to draw them. */
public final class ColonyCarry {
    private ColonyCarry() {}

    /**
     * Whether the body is a colony captive: a body that rides a colony unit and is no unit itself.
     * Riding is synced, so this works on the client too.
     */
    public static boolean captured(LivingEntity body) {
        return !(body instanceof CoreLinked) && body.getVehicle() instanceof Mob carrier && carrier instanceof CoreLinked;
    }

    /** Whether the body is tied up: a captive is bound in its bands while it is carried or dragged. */
    public static boolean isTied(LivingEntity body) {
        return captured(body);
    }

    /** What this unit carries, or null when it carries nothing. */
    public static @Nullable Entity carried(Mob carrier) {
        List<Entity> riders = carrier.getPassengers();
        return riders.isEmpty() ? null : riders.get(0);
    }

    /** Offset from a dragged body's origin to its ankles: it lies flat, its middle over the origin. */
    public static double ankleBar(LivingEntity body) {
        return body.getBbHeight() * 0.5;
    }

    /** Where the carrier's hand is, for the rope: at its right side, a little over half its height. */
    public static Vec3 hand(Vec3 carrierAt, float bodyYaw, float height) {
        float rad = bodyYaw * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin(rad), forwardZ = Mth.cos(rad);
        // The right side is the forward direction turned a quarter to the right.
        double rightX = -forwardZ, rightZ = forwardX;
        return carrierAt.add(rightX * HAND_SIDE - forwardX * HAND_BACK, height * HAND_HEIGHT,
                rightZ * HAND_SIDE - forwardZ * HAND_BACK);
    }

    private static final double HAND_SIDE = 0.35, HAND_BACK = 0.1, HAND_HEIGHT = 0.55;

    /** A worker's drag of one body. */
    public static final class Drag {
        /** How far the body turns toward the pull each tick. */
        private static final float TURN = 0.3F;
        private final int bodyId;
        private float yaw, yawO;

        public Drag(Entity body, float yaw) {
            this.bodyId = body.getId();
            this.yaw = yaw;
            this.yawO = yaw;
        }

        /** One tick of the drag: the body swings to lie along the pull from it to the carrier. */
        public void tick(Entity carrier, Entity body) {
            yawO = yaw;
            double dx = carrier.getX() - body.getX(), dz = carrier.getZ() - body.getZ();
            if (dx * dx + dz * dz < 1.0E-4) return;
            // An entity's yaw faces (-sin, cos); the body's head points at the carrier.
            float toward = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
            yaw = Mth.rotLerp(TURN, yaw, toward);
        }

        /** Whether this drag is of the given body. */
        public boolean follows(Entity body) {
            return body.getId() == bodyId;
        }

        /** The yaw the dragged body lies along, to the frame. */
        public float yaw(float partial) {
            return Mth.rotLerp(partial, yawO, yaw);
        }
    }
}
