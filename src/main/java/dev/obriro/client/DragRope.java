package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.WeakHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/** The rope from a corpse to the worker dragging it: a twelve-point Verlet rope drawn as two crossed strips. Pinned to the worker's hand and the corpse's ankles, and kept on top of the ground. */
final class DragRope {
    static final int POINTS = 12, ITERATIONS = 14, SMOOTH = 3;
    /** Game ticks per simulation step. The simulation has nothing to do with the frame rate. */
    static final double STEP = 0.25, GRAVITY = 0.04, DAMPING = 0.93, FRICTION = 0.6, SLACK = 1.05;
    static final float HALF = 0.04F;
    static final int RGB = 0x2F4A1E;

    /**
     * A rope lives per dragged body. Entries drop once the body entity is no longer reachable
     * elsewhere, so a body seen again after that starts a fresh rope.
     */
    private static final WeakHashMap<Entity, DragRope> ROPES = new WeakHashMap<>();

    private final double[] x = new double[POINTS], y = new double[POINTS], z = new double[POINTS];
    private final double[] oldX = new double[POINTS], oldY = new double[POINTS], oldZ = new double[POINTS];
    /**
     * A NaN time means the rope has never been stepped. owed carries the fraction of a step left
     * over between frames.
     */
    private double time = Double.NaN, owed;
    private Vec3 lastHand, lastAnkles;

    private DragRope() {}

    /** The rope's made length: the hand-to-ankles gap the worker's pose opens up, with a little slack so it sags. */
    static double length(Entity worker, Entity body) {
        // The hand sits at 0.55 of the worker's height, and the ankles half a body width up. For a
        // 1.8-tall worker and a 0.6-wide body, up = 0.99 - 0.3 = 0.69.
        double up = worker.getBbHeight() * 0.55F - body.getBbWidth() * 0.5;
        // The hypotenuse over a 1.2 horizontal gap: sqrt(1.44 + 0.69²) ≈ 1.384, times SLACK ≈
        // 1.45.
        return Math.sqrt(1.44F + up * up) * SLACK;
    }

    /** One frame's rope: steps the body's rope to the current time and draws it. */
    static void draw(Entity worker, Entity body, Vec3 bodyAt, Vec3 hand, Vec3 ankles, PoseStack pose, MultiBufferSource buffers, float partial) {
        Level level = body.level();
        DragRope rope = ROPES.computeIfAbsent(body, b -> new DragRope());
        rope.update(level, (double) level.getGameTime() + partial, hand, ankles, length(worker, body));
        rope.render(level, bodyAt, hand, ankles, pose, buffers);
    }

    /** A fresh rope at rest: sagging in a parabola while its pins are closer than the made length, straight once they are farther apart. */
    private void reset(Vec3 hand, Vec3 ankles, double length) {
        double span = hand.distanceTo(ankles);
        // This gives the middle sag for that made length, since 4t(1-t) peaks at 1 when t = 0.5.
        // For a span of 1 and a length of 1.45, sag = sqrt(0.375 × 0.45) ≈ 0.41.
        double sag = span < length ? Math.sqrt(0.375 * span * (length - span)) : 0;
        for (int i = 0; i < POINTS; i++) {
            double t = i / (double) (POINTS - 1);
            x[i] = oldX[i] = Mth.lerp(t, ankles.x, hand.x);
            y[i] = oldY[i] = Mth.lerp(t, ankles.y, hand.y) - sag * 4 * t * (1 - t);
            z[i] = oldZ[i] = Mth.lerp(t, ankles.z, hand.z);
        }
        owed = 0;
    }

    /** Fixed steps, at most sixteen per frame; the rope starts over after a long gap, a time jump back or a large jump of either end. */
    void update(Level level, double now, Vec3 hand, Vec3 ankles, double length) {
        // Reset after a 20-tick gap, or when an end moves more than 4 blocks (16 is 4 squared).
        // lastAnkles is always set together with lastHand, so one null check covers both.
        boolean fresh = Double.isNaN(time) || now < time || now - time > 20
            || lastHand == null || lastHand.distanceToSqr(hand) > 16 || lastAnkles.distanceToSqr(ankles) > 16;
        if (fresh) {
            reset(hand, ankles, length);
            time = now;
            lastHand = hand;
            lastAnkles = ankles;
            return;
        }
        owed += now - time;
        time = now;
        int steps = (int) Math.floor(owed / STEP);
        // The leftover is taken before the cap, so steps cut by the cap are dropped, not owed. For
        // example, owed 1.1 gives 4 steps and 0.1 left over.
        owed -= steps * STEP;
        if (steps > 16) steps = 16;
        // The per-tick damping is spread over the step: 0.93^0.25 ≈ 0.982 per step, so that four
        // steps damp like one tick.
        double keep = Math.pow(DAMPING, STEP);
        // Verlet moves by acceleration times dt squared, so the fall per step is 0.04 × 0.0625 =
        // 0.0025.
        double fall = GRAVITY * STEP * STEP;
        // This is the rest length of each of the eleven segments.
        double link = length / (POINTS - 1);
        for (int s = 1; s <= steps; s++) {
            // The pins glide from last frame's place to this one's over the steps.
            double f = s / (double) steps;
            double hx = Mth.lerp(f, lastHand.x, hand.x), hy = Mth.lerp(f, lastHand.y, hand.y), hz = Mth.lerp(f, lastHand.z, hand.z);
            double ax = Mth.lerp(f, lastAnkles.x, ankles.x), ay = Mth.lerp(f, lastAnkles.y, ankles.y), az = Mth.lerp(f, lastAnkles.z, ankles.z);
            // Only the inner points move freely, because both ends are overwritten by pin.
            for (int i = 1; i < POINTS - 1; i++) {
                double vx = (x[i] - oldX[i]) * keep, vy = (y[i] - oldY[i]) * keep, vz = (z[i] - oldZ[i]) * keep;
                oldX[i] = x[i]; oldY[i] = y[i]; oldZ[i] = z[i];
                x[i] += vx; y[i] += vy - fall; z[i] += vz;
            }
            pin(ax, ay, az, hx, hy, hz);
            for (int k = 0; k < ITERATIONS; k++) {
                for (int i = 0; i < POINTS - 1; i++) {
                    double dx = x[i + 1] - x[i], dy = y[i + 1] - y[i], dz = z[i + 1] - z[i];
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Coincident points have no direction to push along, so they are skipped to
                    // avoid dividing by zero.
                    if (d < 1e-6) continue;
                    double off = (d - link) / d;
                    boolean firstPinned = i == 0;
                    boolean nextPinned = i + 1 == POINTS - 1;
                    // A pinned end takes none of the correction, and its neighbour takes all of
                    // it, so the pins never move.
                    double a = firstPinned ? 0 : nextPinned ? 1 : 0.5, b = nextPinned ? 0 : firstPinned ? 1 : 0.5;
                    x[i] += dx * off * a; y[i] += dy * off * a; z[i] += dz * off * a;
                    x[i + 1] -= dx * off * b; y[i + 1] -= dy * off * b; z[i + 1] -= dz * off * b;
                }
            }
            // Grounding runs after the constraints, so within a step the ground has the last word
            // over the links.
            for (int i = 1; i < POINTS - 1; i++) ground(level, i);
        }
        lastHand = hand;
        lastAnkles = ankles;
    }

    /** The pins pull the rope, the rope never pulling the hand or the ankles; the end points carry no velocity of their own. */
    private void pin(double ax, double ay, double az, double hx, double hy, double hz) {
        int last = POINTS - 1;
        oldX[0] = x[0] = ax; oldY[0] = y[0] = ay; oldZ[0] = z[0] = az;
        oldX[last] = x[last] = hx; oldY[last] = y[last] = hy; oldZ[last] = z[last] = hz;
    }

    /** The point settles on the surface it is just under, the last step's slide damped as surface friction. */
    private void ground(Level level, int i) {
        // The sample is taken HALF below the point, so the rope's lower edge is what touches the
        // surface.
        BlockPos at = BlockPos.containing(x[i], y[i] - HALF, z[i]);
        VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
        if (shape.isEmpty()) return;
        double top = at.getY() + shape.max(Direction.Axis.Y) + HALF;
        // Only points sunk at most FRICTION below the top are lifted. Points deeper than that are
        // left where they are.
        if (y[i] >= top || top - y[i] > FRICTION) return;
        y[i] = top;
        // With oldY at or below top, the next step carries no downward velocity into the surface.
        oldY[i] = Math.min(oldY[i], top);
        // lerp(0.6, x, oldX) keeps 40% of the horizontal velocity.
        oldX[i] = Mth.lerp(FRICTION, x[i], oldX[i]);
        oldZ[i] = Mth.lerp(FRICTION, z[i], oldZ[i]);
    }

    /** Catmull-Rom between points: the drawn rope runs through the simulated points rather than cornering on them. */
    private double curve(double[] v, int i, double t) {
        // At the ends the neighbour indices clamp, repeating the end point.
        double p0 = v[Math.max(0, i - 1)], p1 = v[i], p2 = v[i + 1], p3 = v[Math.min(POINTS - 1, i + 2)];
        double t2 = t * t, t3 = t2 * t;
        return 0.5 * (2 * p1 + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2 + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    /** Draws the smoothed rope relative to bodyAt, lit by interpolating between the light at the ankles and at the hand. */
    private void render(Level level, Vec3 bodyAt, Vec3 hand, Vec3 ankles, PoseStack pose, MultiBufferSource buffers) {
        // This gives 11 × 3 = 33 pieces and 34 samples.
        int pieces = (POINTS - 1) * SMOOTH;
        float[] px = new float[pieces + 1], py = new float[pieces + 1], pz = new float[pieces + 1];
        for (int n = 0; n <= pieces; n++) {
            // The last sample stays in segment 10 at t = 1 rather than indexing a twelfth segment.
            int i = Math.min(POINTS - 2, n / SMOOTH);
            double t = n == pieces ? 1 : (n - i * SMOOTH) / (double) SMOOTH;
            px[n] = (float) (curve(x, i, t) - bodyAt.x);
            py[n] = (float) (curve(y, i, t) - bodyAt.y);
            pz[n] = (float) (curve(z, i, t) - bodyAt.z);
        }
        int lightAnkles = LevelRenderer.getLightColor(level, BlockPos.containing(ankles));
        int lightHand = LevelRenderer.getLightColor(level, BlockPos.containing(hand));
        VertexConsumer out = buffers.getBuffer(RenderType.leash());
        Matrix4f matrix = pose.last().pose();
        float red = (RGB >> 16 & 0xFF) / 255F, green = (RGB >> 8 & 0xFF) / 255F, blue = (RGB & 0xFF) / 255F;
        // Two strips at right angles, a flat one and an upright one, so the rope shows from any angle.
        for (int strip = 0; strip < 2; strip++) {
            for (int step = 0; step <= pieces; step++) {
                // The second strip runs hand to ankles, picking up where the first one ends.
                int n = strip == 0 ? step : pieces - step;
                float t = n / (float) pieces;
                int a = Math.max(0, n - 1), b = Math.min(pieces, n + 1);
                float dx = px[b] - px[a], dz = pz[b] - pz[a];
                float flat = Mth.sqrt(dx * dx + dz * dz);
                // The width is horizontal and at right angles to the rope. A vertical run falls
                // back to the x axis.
                float acrossX = flat < 1e-4F ? HALF : -dz / flat * HALF;
                float acrossZ = flat < 1e-4F ? 0 : dx / flat * HALF;
                // Block light and sky light are interpolated separately, so the packed channels
                // never mix.
                int light = LightTexture.pack((int) Mth.lerp(t, LightTexture.block(lightAnkles), LightTexture.block(lightHand)),
                    (int) Mth.lerp(t, LightTexture.sky(lightAnkles), LightTexture.sky(lightHand)));
                // The shade flips between the strips, so the ribbing is offset between the two
                // strips.
                float shade = n % 2 == strip ? 0.75F : 1.0F; // alternating shade for a ribbed look
                float ox = strip == 0 ? acrossX : 0, oy = strip == 0 ? 0 : HALF, oz = strip == 0 ? acrossZ : 0;
                out.addVertex(matrix, px[n] - ox, py[n] - oy, pz[n] - oz)
                    .setColor(red * shade, green * shade, blue * shade, 1).setLight(light);
                out.addVertex(matrix, px[n] + ox, py[n] + oy, pz[n] + oz)
                    .setColor(red * shade, green * shade, blue * shade, 1).setLight(light);
            }
        }
    }
}
