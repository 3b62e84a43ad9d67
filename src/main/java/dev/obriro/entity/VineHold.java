package dev.obriro.entity;

import dev.obriro.ObriRoMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The physics of a vine holding a body: a damped spring pull toward a hold point, a gravity
 * modifier that makes the body weightless while held, and gaze steering toward a direction.
 *
 * Pure functions apart from the attribute helpers.
 */
public final class VineHold {

    /** Spring stiffness per tick: how much of the gap to the target is added to the motion. */
    public static final double PULL = 0.2;
    /** Share of the current motion kept each tick. */
    public static final double DAMP = 0.6;
    /** Cap on the resulting speed per tick. */
    public static final double MAX_SPEED = 0.45;
    /** How far below the spot the body hangs when nothing is under it. */
    public static final double HANG_DROP = 0.4;
    /** Sway amplitude, in blocks, sideways to the away direction. */
    public static final double SWAY = 0.12;
    /** Inset from each side of the body's width for the box checked under the spot. */
    public static final double EDGE = 0.1;
    /** Ticks per sway period. */
    public static final int SWAY_TICKS = 40;
    /** Rate of the pull that eases the gaze toward the away direction. */
    public static final double LOOK_PULL = 6.0;
    /** Rate at which a gaze beyond the cap is brought back to it. */
    public static final double LOOK_RETURN = 20.0;
    /** The gravity modifier id. */
    public static final ResourceLocation WEIGHTLESS = ObriRoMod.id("vine_hold");

    private VineHold() {
    }

    /**
     * One tick of the pull: keep part of the motion, add a spring toward the target, cap the speed.
     */
    public static Vec3 pull(Vec3 position, Vec3 motion, Vec3 target) {
        // For example, from rest with a 1 block gap the motion is 0.2. Motion 0.5 with no gap
        // decays to 0.3.
        Vec3 v = motion.scale(DAMP).add(target.subtract(position).scale(PULL));
        double speed = v.length();
        // Only the length is capped and the direction is kept. For example, 0.6 scales down to
        // 0.45.
        return speed > MAX_SPEED ? v.scale(MAX_SPEED / speed) : v;
    }

    /**
     * Where the held body is pulled: the spot itself while something is under it, otherwise a
     * little lower with a slow sway sideways to the away direction.
     */
    public static Vec3 target(Level level, Vec3 from, Vec3 away, double footWidth, long gameTicks) {
        if (!hanging(level, from, footWidth)) {
            return from;
        }
        // (-away.z, away.x) is sideways to the away direction. a peaks at 0.12 blocks every 40
        // ticks, at tick 10, 50 and so on.
        double a = SWAY * Math.sin(2.0 * Math.PI * gameTicks / SWAY_TICKS);
        return new Vec3(from.x - away.z * a, from.y - HANG_DROP, from.z + away.x * a);
    }

    /**
     * True if nothing solid is in the box just under the spot, narrowed by EDGE on each side.
     */
    public static boolean hanging(Level level, Vec3 from, double footWidth) {
        // For example, a body 0.6 wide gives a half width of 0.2. Very thin bodies still check at
        // least 0.05, and the box spans from 1.05 to 0.01 below the spot.
        double halfAt = Math.max(0.05, footWidth * 0.5 - EDGE);
        AABB reach = new AABB(
                from.x - halfAt, from.y - 0.3 - 0.75, from.z - halfAt,
                from.x + halfAt, from.y - 0.01, from.z + halfAt);
        return level.noBlockCollision(null, reach);
    }

    /** Cancel the body's gravity with a transient modifier, unless it is already on. */
    public static void unweigh(LivingEntity body) {
        AttributeInstance gravity = body.getAttribute(Attributes.GRAVITY);
        // Only one copy is added. -1 with ADD_MULTIPLIED_TOTAL multiplies the total gravity by
        // zero.
        if (gravity != null && !gravity.hasModifier(WEIGHTLESS)) {
            gravity.addTransientModifier(new AttributeModifier(WEIGHTLESS, -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Give the body its gravity back. */
    public static void weigh(LivingEntity body) {
        AttributeInstance gravity = body.getAttribute(Attributes.GRAVITY);
        if (gravity != null) {
            gravity.removeModifier(WEIGHTLESS);
        }
    }

    /** Whether the weightless modifier is on the body. */
    public static boolean weightless(LivingEntity body) {
        AttributeInstance gravity = body.getAttribute(Attributes.GRAVITY);
        return gravity != null && gravity.hasModifier(WEIGHTLESS);
    }

    /**
     * The horizontal unit direction of an offset; +X when it has no horizontal length.
     */
    public static Vec3 away(Vec3 offset) {
        double len = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        // A purely vertical or zero offset has no horizontal direction, so +X stands in.
        if (len < 1.0e-6) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        return new Vec3(offset.x / len, 0.0, offset.z / len);
    }

    /** Unit gaze direction for Minecraft yaw/pitch (pitch 0 = level, + looks down). */
    public static Vec3 look(float yaw, float pitch) {
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // Yaw 0 faces +Z and yaw 90 faces -X, both at pitch 0.
        return new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
    }

    /** Angle between the gaze and a unit direction, degrees. */
    public static double angle(float yaw, float pitch, Vec3 away) {
        // Clamped so rounding slightly past plus or minus 1 cannot send acos to NaN.
        double c = Mth.clamp(look(yaw, pitch).dot(away), -1.0, 1.0);
        return Math.toDegrees(Math.acos(c));
    }

    /**
     * Ease the gaze toward a direction. An angle beyond the cap is brought down toward it at
     * LOOK_RETURN, starting no higher than the last angle (NaN for none); then a pull that grows
     * as the angle nears the cap closes it further. Returns {yaw, pitch}.
     */
    public static float[] guideLook(float yaw, float pitch, Vec3 away, double cap, double dt, double last) {
        double now = angle(yaw, pitch, away);
        double to = now;
        if (now > cap) {
            // last is raised to at least the cap and held no higher than now, so the return never
            // raises the angle.
            double start = Double.isNaN(last) ? now : Math.min(now, Math.max(last, cap));
            to = Math.max(cap, start - LOOK_RETURN * dt);
        }
        // Max with 1 keeps a cap of 0 from dividing by zero. The pull scales with the square of
        // how close the angle is to the cap.
        double share = Math.min(to, cap) / Math.max(1.0, cap);
        to = Math.max(0.0, to - LOOK_PULL * share * share * dt);
        // For example, with cap 30, now 50, last 40 and dt 0.05, the return gives 39. The pull
        // then takes off 6 × 1 × 0.05 = 0.3 for 38.7, so the gaze turns by 11.3 degrees.
        return turnToward(yaw, pitch, away, now - to);
    }

    /**
     * Rotate the gaze toward a direction by {@code degrees}, along the great circle.
     * Returns {yaw, pitch} in Minecraft convention.
     */
    public static float[] turnToward(float yaw, float pitch, Vec3 away, double degrees) {
        // A zero or negative turn leaves the gaze as it is.
        if (degrees <= 1.0e-6) {
            return new float[]{yaw, pitch};
        }
        Vec3 heading = look(yaw, pitch);
        // Keeps only the part of away that is sideways to the heading. When the two are parallel
        // or opposite, a horizontal perpendicular is used instead. If the heading is also straight
        // up or down, away itself is used.
        Vec3 sideways = away.subtract(heading.scale(away.dot(heading)));
        if (sideways.lengthSqr() < 1.0e-10) {
            sideways = new Vec3(-heading.z, 0.0, heading.x);
        }
        if (sideways.lengthSqr() < 1.0e-10) {
            sideways = away;
        }
        sideways = sideways.normalize();
        double r = Math.toRadians(degrees);
        Vec3 next = heading.scale(Math.cos(r)).add(sideways.scale(Math.sin(r)));
        // Minecraft pitch is positive looking down, hence -next.y.
        float outPitch = (float) Mth.clamp(Math.toDegrees(Math.asin(Mth.clamp(-next.y, -1.0, 1.0))), -90.0, 90.0);
        // Looking straight up or down has no yaw of its own, so keep the current one.
        float outYaw = yaw;
        if (next.x * next.x + next.z * next.z > 1.0e-8) {
            float target = (float) Math.toDegrees(Math.atan2(-next.x, next.z));
            // Adds the wrapped difference so yaw stays continuous. For example, yaw 350 with a
            // target of -10 stays at 350.
            outYaw = yaw + Mth.wrapDegrees(target - yaw);
        }
        return new float[]{outYaw, outPitch};
    }
}
