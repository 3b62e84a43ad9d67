package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreGuardianEntity;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * The Guardian: a body on eight legs whose feet are simulated on the client. Each leg has a resting spot
 * around the body; when a planted foot drifts too far from it, the foot steps there in a short arc, landing
 * on footing sampled from the world. Legs are split into two sets, and a foot only lifts while no foot of
 * the other set is in the air. On a wall the body tilts onto the face and the feet search the face instead.
 */
public final class GuardianRenderer extends EntityRenderer<CoreGuardianEntity> {
    static final ResourceLocation TEXTURE  = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/guardian.png");
    static final ResourceLocation TEXTURE_2 = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/guardian_2.png");
    static final ResourceLocation TEXTURE_3 = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/guardian_3.png");
    static final ResourceLocation TEXTURE_4 = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/guardian_4.png");
    static final ResourceLocation GLOW     = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/guardian_glow.png");
    /** The skin of a withering guardian. */
    static final ResourceLocation GREY      = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/guardian_grey.png");
    private static final RenderType GLOW_TYPE = RenderType.eyes(GLOW);

    /** The guardian's skin for its evolution level — level 1 keeps the original look. */
    static ResourceLocation skin(CoreGuardianEntity guardian) {
        // Levels 2 to 4 have their own skin. Any other value, level 1 included, falls back to
        // TEXTURE.
        return switch (guardian.guardianLevel()) {
            case 2 -> TEXTURE_2;
            case 3 -> TEXTURE_3;
            case 4 -> TEXTURE_4;
            default -> TEXTURE;
        };
    }
    static final int LEGS = 8;
    /**
     * Bone lengths are in blocks, and the knee solve and reach clamp depend on them.
     */
    static final double FEMUR = 1.55;
    static final double TIBIA = 1.9;
    /** How far out from the body each leg's resting spot sits. */
    static final double REST_RADIUS = 2.75;
    static final double BODY_HEIGHT = 0.95;
    /** Femur plus tibia, less a little: the natural reach of a foot at full stand. */
    static final double OVERREACH = (FEMUR + TIBIA) * 0.97;
    /**
     * A planted foot steps once its resting spot drifts more than 1.05 away.
     */
    static final double STEP_DISTANCE = 1.05;
    static final double STEP_LIFT = 0.55;
    /**
     * Beyond 4.5 the foot jumps there without a step.
     */
    static final double SNAP_DISTANCE = 4.5;
    /**
     * This is the step duration in ticks, and also the cap on tilt easing per frame.
     */
    static final float STEP_TICKS = 4.0F;
    static final int GROUND_UP = 2;
    static final int GROUND_DOWN = 4;
    /**
     * footing walks back toward the hip for a raised step, at most 1.4 blocks in 0.2 strides.
     */
    static final double STEP_BACK = 1.4;
    static final double STEP_SAMPLE = 0.2;
    static final double STAY = 0.3;
    /** Feet plant where the body is going: its velocity times this many ticks ahead. */
    static final double LEAD_TICKS = 5.0;
    /** Each leg's bearing in degrees from forward; positive bearings lie on the left side. */
    static final double[] BEARING = {38, 72, 108, 142, -38, -72, -108, -142};
    /** Each leg's gait set: a foot of one set only lifts while no foot of the other set is in the air. */
    static final int[] SET = {0, 1, 0, 1, 1, 0, 1, 0};
    /** Alpha of an invisible guardian: faint, never fully gone. */
    static final float HIDDEN_ALPHA = 0.13F;
    /** Brightness of the glow pass. */
    static final float GLOW_STRENGTH = 0.6F;
    /** Height of the body when it lies on its back. */
    static final double FALLEN_BODY_Y = 0.6;
    /** Height of the curled feet above the fallen body's origin. */
    static final double BELLY = 0.21875;
    /** Curled: how far each foot is pulled in from its bearing. */
    static final double CURL_IN = -0.3;
    static final double CURL_UP = 0.08;
    /** Curled: how far the feet follow their hip along the body. */
    static final double CURL_ALONG = 0.35;
    // Downed, the guardian now and then twitches one leg.
    static final int TWITCH_EVERY = 40;
    /**
     * A twitch lasts 8 ticks of each 40-tick slot.
     */
    static final int TWITCH_TICKS = 8;
    /**
     * This is a twitch's peak reach outward and up.
     */
    static final double TWITCH_OUT = 0.9;
    static final double TWITCH_UP = 0.3;

    // --- Climbing ---
    /** Highest a foothold may sit above its hip before it is held at hip level. */
    static final double REACH_ABOVE_HIP = 1.0;
    /** Ticks to turn the body fully onto a wall, or back. */
    static final double TILT_TICKS = 4.0;
    /** How far the body is lifted when flat on a wall. */
    static final double CLIMB_MIDDLE = 0.65F;
    /** How far the body is pulled toward the wall when flat on it. */
    static final double HALF_WIDTH = 0.95F;
    /**
     * The wall search runs from 0.6 outside the face to 1.6 into it.
     */
    static final double WALL_PROBE_OUT = 0.6;
    static final double WALL_PROBE_IN = 1.6;
    /** How far below the resting spot wall footholds are searched. */
    static final double WALL_DROP = 2.0;
    /** A planted wall foot this far above its hip has to step. */
    static final double HIGH_STEP = 0.25;

    // Width scales of the lower leg segments.
    static final float TIBIA_WIDTH = 0.8F;
    static final float TARSUS_WIDTH = 0.55F;

    /** Silk bands wrapped around a pinned body. */
    static final int COCOON_BANDS = 4;

    /**
     * One guardian's simulated legs. Feet are world positions kept only on the client.
     */
    static final class Legs {
        /** Where each foot is planted when not stepping. */
        final double[] fx = new double[LEGS];
        final double[] fy = new double[LEGS];
        final double[] fz = new double[LEGS];
        /** The step in progress: from -> to. */
        final double[] ax = new double[LEGS];
        final double[] ay = new double[LEGS];
        final double[] az = new double[LEGS];
        final double[] bx = new double[LEGS];
        final double[] by = new double[LEGS];
        final double[] bz = new double[LEGS];
        /** gameTime a step began at; NaN between steps. */
        final double[] stepAt = new double[LEGS];
        /** Direction each leg's step arc bulges along. */
        final double[] lx = new double[LEGS];
        final double[] ly = new double[LEGS];
        final double[] lz = new double[LEGS];
        /**
         * This stays false until a first pass has put every foot down.
         */
        boolean placed;
        /** How far the body has turned onto the wall: 0 level, 1 flat against it. */
        double tilt;
        /**
         * NaN makes the first climbTilt call advance nothing.
         */
        double tiltAt = Double.NaN;
        double nx;
        /**
         * The default axis keeps toWall's axis a unit vector before any wall is seen.
         */
        double nz = 1.0;

        Legs() {
            Arrays.fill(stepAt, Double.NaN);
            Arrays.fill(ly, 1.0);
        }
    }

    /**
     * With weak keys, a guardian's foot state is dropped once nothing else holds the entity.
     */
    private final Map<CoreGuardianEntity, Legs> legs = new WeakHashMap<>();
    /**
     * These are scratch fields shared by every call, so one renderer instance must not draw two
     * guardians at once.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    private final GuardianModel model;
    /**
     * segment uses these as scratch, and rotation also carries the femur's orientation to its
     * knee.
     */
    private final Matrix3f basis = new Matrix3f();
    private final Quaternionf rotation = new Quaternionf();
    /**
     * These are return slots for footing, wallFooting and toWall. Each call overwrites them, so
     * read them before the next call.
     */
    private double hitX, hitY, hitZ;
    private double tx, ty, tz;

    public GuardianRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new GuardianModel(context.bakeLayer(GuardianModel.LAYER));
        this.shadowRadius = 1.2F;
    }

    @Override
    public ResourceLocation getTextureLocation(CoreGuardianEntity guardian) {
        // Withered beats the level skin.
        if (ColonyWithering.withering(guardian)) return GREY;
        return skin(guardian);
    }

    @Override
    public void render(CoreGuardianEntity guardian, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        boolean withered = ColonyWithering.withering(guardian);
        boolean hidden = guardian.isInvisible();
        float tick = ColonyWithering.drawTick(guardian, partialTick);
        // This is sub-tick game time; steps, tilt easing and twitches all run on it.
        double now = (double) guardian.level().getGameTime() + partialTick;

        // Everything below is drawn relative to the entity's interpolated position.
        double ex = Mth.lerp(partialTick, guardian.xo, guardian.getX());
        double ey = Mth.lerp(partialTick, guardian.yo, guardian.getY());
        double ez = Mth.lerp(partialTick, guardian.zo, guardian.getZ());
        float yawDegrees = Mth.rotLerp(partialTick, guardian.yBodyRotO, guardian.yBodyRot);
        double yaw = Math.toRadians(yawDegrees);
        // At yaw 0, forward is (0, 1) and left is (1, 0).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double sx = fz, sz = -fx;

        int overlay = LivingEntityRenderer.getOverlayCoords(guardian, 0f);
        // Hidden draws translucent instead of cutout.
        int color = hidden ? FastColor.ARGB32.colorFromFloat(HIDDEN_ALPHA, 1f, 1f, 1f) : -1;
        // This makes the same choice as getTextureLocation.
        ResourceLocation texture = withered ? GREY : skin(guardian);
        // Translucent lets the 0.13 alpha show.
        VertexConsumer skin = buffers.getBuffer(hidden
                ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture));
        // Neither a withered nor an invisible guardian glows.
        boolean glows = !withered && !hidden;
        // The glow is at 60% brightness and full alpha.
        int glowColor = FastColor.ARGB32.colorFromFloat(1f, GLOW_STRENGTH, GLOW_STRENGTH, GLOW_STRENGTH);

        // No shadow while invisible.
        this.shadowRadius = hidden ? 0f : 1.2F;

        this.model.setupAnim(guardian, 0, 0, tick, 0, 0);

        CoreGuardianEntity.State state = guardian.state();
        double held = guardian.poseHold();
        // A downed guardian whose hold is 1 or more takes the fall path, with its tilt from the
        // hold and no twitch.
        boolean dying = guardian.deathTime > 0 || !guardian.isAlive()
                || (state == CoreGuardianEntity.State.DOWNED && held >= 1.0);

        if (dying || state == CoreGuardianEntity.State.DOWNED) {
            // One renderer draws every guardian, so shadowRadius is set on each call. A fallen
            // body casts a smaller shadow.
            this.shadowRadius = 1.0F;
            // This is a one-element array so twitch() can return the leg along with its progress.
            // -1 matches no leg.
            int[] twitchLeg = {-1};
            double twitch = -1;
            // A dying or withered guardian lies still.
            if (!dying && !withered) {
                if (held >= 0) {
                    // A held pose moves leg 1 by the hold's progress.
                    twitch = held;
                    twitchLeg[0] = 1;
                } else {
                    twitch = twitch(guardian, now, twitchLeg);
                }
            }
            drawFallen(pose, skin, light, overlay, color, yawDegrees, fx, fz, sx, sz,
                    deathTilt(guardian, partialTick, held), twitchLeg[0], twitch);
            super.render(guardian, entityYaw, partialTick, pose, buffers, light);
            return;
        }

        if (state == CoreGuardianEntity.State.CHRYSALIS || state == CoreGuardianEntity.State.REVIVING) {
            // A light breath rides the chrysalis so it reads alive; withered does not breathe.
            float pulse = withered ? 1.0F : 1.0F + 0.04F * Mth.sin(tick * 0.15F + guardian.getId());
            // The breath is ±4%, phased by entity id so neighbours do not pulse together.
            drawChrysalis(pose, skin, light, overlay, color, yawDegrees, pulse);
            drawCocoon(guardian, partialTick, now, pose, silk(buffers, skin, hidden, texture, guardian), light,
                    ex, ey, ez);
            if (glows) {
                drawChrysalis(pose, buffers.getBuffer(GLOW_TYPE), LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, glowColor, yawDegrees, pulse);
            }
            super.render(guardian, entityYaw, partialTick, pose, buffers, light);
            return;
        }

        Legs set = this.legs.computeIfAbsent(guardian, gone -> new Legs());

        // A pouncing guardian does not cling to walls.
        boolean pouncing = state == CoreGuardianEntity.State.POUNCE;
        Direction face = pouncing ? null : guardian.climbingFace();
        // This is called off walls too, so the tilt eases back to 0.
        double tilt = climbTilt(set, face, now);
        // Pouncing or withered, the feet are not stepped.
        if (!pouncing && !withered) {
            if (face != null) {
                stepLegsOnWall(guardian, set, now, ex, ey, ez, fx, fz, sx, sz);
            } else {
                stepLegs(guardian, set, now, ex, ey, ez, fx, fz, sx, sz);
            }
        }

        // On level ground the body rises and sinks with the mean height of its feet; on a wall it keeps
        // its standing height.
        double bodyY;
        // Any tilt, even partial, fixes the height, so the body does not bob while turning onto or
        // off a wall.
        if (tilt > 0) {
            bodyY = BODY_HEIGHT;
        } else {
            double lift = 0;
            if (set.placed && !pouncing) {
                for (int i = 0; i < LEGS; i++) {
                    lift += footY(set, i, now);
                }
                // Feet are world heights, so subtracting ey gives their mean offset. A mean 0.6
                // above raises the body 0.3, and the clamp caps it at 0.4 either way.
                lift = lift / LEGS - ey;
            }
            bodyY = BODY_HEIGHT + Mth.clamp(lift * 0.5, -0.4, 0.4);
        }

        // The body is drawn with the same wall tilt the hips get below.
        drawBodyOn(set, pose, skin, light, overlay, color, yawDegrees, bodyY);
        for (int i = 0; i < LEGS; i++) {
            double bearing = Math.toRadians(BEARING[i]);
            // Outward, in the guardian's own frame: forward is the body yaw, left is yaw + 90.
            double hx = fx * Math.cos(bearing) + sx * Math.sin(bearing);
            double hz = fz * Math.cos(bearing) + sz * Math.sin(bearing);
            double hipX = fx * GuardianModel.HIP_FORWARD[i] + sx * GuardianModel.HIP_LEFT[i];
            // Hips sit one pixel (1/16 block) above the body's origin.
            double hipY = bodyY + 0.0625;
            double hipZ = fz * GuardianModel.HIP_FORWARD[i] + sz * GuardianModel.HIP_LEFT[i];
            // Knees bend up and a little outward.
            double poleX = hx * 0.35, poleY = 1.0, poleZ = hz * 0.35;
            // Pouncing or not yet placed, the feet take a fixed pose around the body instead of the
            // simulated footholds.
            boolean bodyFrame = pouncing || !set.placed;
            double footX, footY, footZ;
            if (bodyFrame) {
                // Legs 0, 1, 4 and 5 (bearings ±38 and ±72) reach 2.89 out and sit 0.9 forward.
                // The rear four reach 2.34 and sit 0.3 back.
                double reach = REST_RADIUS * (i % 4 < 2 ? 1.05 : 0.85);
                double lead = i % 4 < 2 ? 0.9 : CURL_IN;
                footX = hx * reach + fx * lead;
                // Feet rest 0.6 below the body, whatever its height.
                footY = bodyY - FALLEN_BODY_Y;
                footZ = hz * reach + fz * lead;
            } else {
                footX = footX(set, i, now) - ex;
                footY = footY(set, i, now) - ey;
                footZ = footZ(set, i, now) - ez;
            }

            if (tilt > 0) {
                // Hips, and feet drawn in the body frame, turn with the body onto the wall.
                toWall(set, tilt, hipX, hipY, hipZ, true);
                hipX = tx;
                hipY = ty;
                hipZ = tz;
                if (bodyFrame) {
                    toWall(set, tilt, footX, footY, footZ, true);
                    footX = tx;
                    footY = ty;
                    footZ = tz;
                }
                // The knee points along the body's tilted up, nudged outward along the leg.
                toWall(set, tilt, 0, 1, 0, false);
                double ux = tx, uy = ty, uz = tz;
                // Only the part of hip-to-foot square to the tilted up counts as outward. The
                // 0.0001 floor covers a foot lying straight along up.
                double ax = footX - hipX, ay = footY - hipY, az = footZ - hipZ;
                double along = ax * ux + ay * uy + az * uz;
                ax -= along * ux;
                ay -= along * uy;
                az -= along * uz;
                double l = Math.max(0.0001, Math.sqrt(ax * ax + ay * ay + az * az));
                poleX = ux + ax / l * 0.35;
                poleY = uy + ay / l * 0.35;
                poleZ = uz + az / l * 0.35;
            }
            leg(pose, skin, light, overlay, color, hipX, hipY, hipZ, footX, footY, footZ, poleX, poleY, poleZ);
        }

        drawCocoon(guardian, partialTick, now, pose, silk(buffers, skin, hidden, texture, guardian), light,
                ex, ey, ez);

        if (glows) {
            drawBodyOn(set, pose, buffers.getBuffer(GLOW_TYPE), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, glowColor, yawDegrees, bodyY);
        }

        super.render(guardian, entityYaw, partialTick, pose, buffers, light);
    }

    /**
     * Advance the feet on the ground: plant fresh spots, snap far ones, and launch steps.
     */
    private void stepLegs(CoreGuardianEntity guardian, Legs set, double now,
                          double ex, double ey, double ez, double fx, double fz, double sx, double sz) {
        Level level = guardian.level();
        // Feet plant where the body is going.
        double vx = (guardian.getX() - guardian.xo) * LEAD_TICKS;
        double vz = (guardian.getZ() - guardian.zo) * LEAD_TICKS;
        int[] airborne = landSteps(set, now);
        for (int i = 0; i < LEGS; i++) {
            double bearing = Math.toRadians(BEARING[i]);
            double hx = fx * Math.cos(bearing) + sx * Math.sin(bearing);
            double hz = fz * Math.cos(bearing) + sz * Math.sin(bearing);
            // The rest spot lies REST_RADIUS out along the leg's bearing and 0.25 ahead of the
            // body.
            double restX = ex + hx * REST_RADIUS + fx * 0.25 + vx;
            double restZ = ez + hz * REST_RADIUS + fz * 0.25 + vz;
            double hipX = ex + fx * GuardianModel.HIP_FORWARD[i] + sx * GuardianModel.HIP_LEFT[i];
            double hipZ = ez + fz * GuardianModel.HIP_FORWARD[i] + sz * GuardianModel.HIP_LEFT[i];

            if (!set.placed) {
                // On the first pass every foot goes straight onto its footing, without a step.
                footing(level, hipX, ey + BODY_HEIGHT + 0.0625, hipZ, restX, ey, restZ);
                set.fx[i] = hitX;
                set.fy[i] = hitY;
                set.fz[i] = hitZ;
                set.stepAt[i] = Double.NaN;
                continue;
            }
            // A foot in the air keeps its target until it lands.
            if (!Double.isNaN(set.stepAt[i])) {
                continue;
            }

            double dx = restX - set.fx[i];
            double dz = restZ - set.fz[i];
            double dy = ey - set.fy[i];
            // Height counts at half weight: a foot 2 blocks below its spot is as far off as one 1
            // block away on the level.
            double off = Math.sqrt(dx * dx + dz * dz + dy * dy * 0.25);
            if (off > SNAP_DISTANCE) {
                // Too far to walk: the foot snaps to its new spot.
                footing(level, hipX, ey + BODY_HEIGHT + 0.0625, hipZ, restX, ey, restZ);
                set.fx[i] = hitX;
                set.fy[i] = hitY;
                set.fz[i] = hitZ;
                continue;
            }
            double rx = set.fx[i] - hipX;
            // Reach is measured from the hip at standing height, not from the lifted body.
            // OVERREACH is 3.45 * 0.97 ≈ 3.35 blocks.
            double ry = set.fy[i] - (ey + BODY_HEIGHT + 0.0625);
            double rz = set.fz[i] - hipZ;
            boolean overreach = rx * rx + ry * ry + rz * rz > OVERREACH * OVERREACH;
            if (off <= STEP_DISTANCE && !overreach) {
                continue;
            }
            // Unless overreaching, a foot waits while any foot of the other set is in the air.
            if (!overreach && (SET[i] == 0 ? airborne[1] > 0 : airborne[0] > 0)) {
                continue;
            }
            footing(level, hipX, ey + BODY_HEIGHT + 0.0625, hipZ, restX, ey, restZ);
            // Do not step for less than a short distance.
            double gx = hitX - set.fx[i];
            double gy = hitY - set.fy[i];
            double gz = hitZ - set.fz[i];
            // A target under 0.3 blocks from the planted foot (0.09 squared) is not worth a step.
            if (gx * gx + gy * gy + gz * gz < 0.09) {
                continue;
            }
            beginStep(set, i, now, 0, 1, 0);
            // The count rises at once, so a foot of the other set later in this same pass waits.
            // Two sets never both launch in one frame unless a foot overreaches.
            if (SET[i] == 0) airborne[0]++; else airborne[1]++;
        }
        // This is set only after the whole loop, so on the first pass every foot is planted before
        // any can step.
        set.placed = true;
    }

    /** Land finished steps and count the feet still in the air per set. */
    private static int[] landSteps(Legs set, double now) {
        int[] airborne = new int[2];
        for (int i = 0; i < LEGS; i++) {
            // Before the first placement, no step counts.
            if (Double.isNaN(set.stepAt[i]) || !set.placed) {
                continue;
            }
            // A step takes STEP_TICKS (4) ticks of game time. Once it is over, the foot is planted
            // at its target.
            if ((now - set.stepAt[i]) / STEP_TICKS >= 1.0) {
                set.fx[i] = set.bx[i];
                set.fy[i] = set.by[i];
                set.fz[i] = set.bz[i];
                set.stepAt[i] = Double.NaN;
                continue;
            }
            airborne[SET[i]]++;
        }
        return airborne;
    }

    /** Launch a step toward the last hit, its arc bulging along (lx,ly,lz). */
    private void beginStep(Legs set, int i, double now, double lx, double ly, double lz) {
        set.ax[i] = set.fx[i];
        set.ay[i] = set.fy[i];
        set.az[i] = set.fz[i];
        set.bx[i] = hitX;
        set.by[i] = hitY;
        set.bz[i] = hitZ;
        set.lx[i] = lx;
        set.ly[i] = ly;
        set.lz[i] = lz;
        // A non-NaN stepAt marks the foot as in the air until landSteps lands it.
        set.stepAt[i] = now;
    }

    /**
     * The climb tilt, eased toward 1 while a face is climbed and back toward 0 otherwise.
     */
    private static double climbTilt(Legs set, Direction face, double now) {
        if (face != null) {
            // This is set only while a face is climbed, so easing off a wall turns about the last
            // wall's axis.
            set.nx = -face.getStepX();
            set.nz = -face.getStepZ();
        }
        // On the first call dt is 0. The clamp stops a long gap between frames from jumping more
        // than 4 ticks, and stops a backward clock from reversing the ease.
        double dt = Double.isNaN(set.tiltAt) ? 0 : Mth.clamp(now - set.tiltAt, 0, STEP_TICKS);
        set.tiltAt = now;
        // The tilt moves a quarter per tick, from 0 to 1 in 4 ticks.
        set.tilt = face != null ? Math.min(1, set.tilt + dt / TILT_TICKS) : Math.max(0, set.tilt - dt / TILT_TICKS);
        return set.tilt;
    }

    /**
     * Turn a body-local vector toward the wall about the horizontal axis along the face; {@code body} also
     * shifts it with the body onto the wall. Results land in tx/ty/tz.
     */
    private void toWall(Legs set, double tilt, double x, double y, double z, boolean body) {
        // Full tilt is a quarter turn.
        double a = tilt * Math.PI * 0.5;
        double c = Math.cos(a);
        double s = Math.sin(a);
        double kx = set.nz;        // Axis (nz, 0, -nx): already a unit vector
        double kz = -set.nx;
        double d = kx * x + kz * z;
        // This is Rodrigues' rotation, v cos a + (k × v) sin a + k (k · v)(1 - cos a), written out
        // with k's y at 0.
        tx = x * c - kz * y * s + kx * d * (1 - c);
        ty = y * c + (kz * x - kx * z) * s;
        tz = z * c + kx * y * s + kz * d * (1 - c);
        // At tilt 1 a point moves 0.95 against n and 0.65 up. drawBodyOn applies the same shift
        // and turn, so the two must change together or the hips leave the body.
        if (body) {
            tx -= set.nx * HALF_WIDTH * tilt;
            ty += CLIMB_MIDDLE * tilt;
            tz -= set.nz * HALF_WIDTH * tilt;
        }
    }

    /** The same simulation against a face, with hips and resting spots turned onto the wall. */
    private void stepLegsOnWall(CoreGuardianEntity guardian, Legs set, double now,
                                double ex, double ey, double ez, double fx, double fz, double sx, double sz) {
        Level level = guardian.level();
        // This is the movement over the last tick, projected LEAD_TICKS (5) ahead: at 0.1 blocks
        // per tick the resting spot leads by 0.5.
        double vx = (guardian.getX() - guardian.xo) * LEAD_TICKS;
        double vy = (guardian.getY() - guardian.yo) * LEAD_TICKS;
        double vz = (guardian.getZ() - guardian.zo) * LEAD_TICKS;
        int[] airborne = landSteps(set, now);

        for (int i = 0; i < LEGS; i++) {
            // Before placement, even a foot mid-step is placed again.
            if (set.placed && !Double.isNaN(set.stepAt[i])) {
                continue;
            }
            double bearing = Math.toRadians(BEARING[i]);
            double hx = fx * Math.cos(bearing) + sx * Math.sin(bearing);
            double hz = fz * Math.cos(bearing) + sz * Math.sin(bearing);
            // Hips and resting spots always use full tilt. Footholds are picked for the final wall
            // pose even while the body is still turning.
            toWall(set, 1, fx * GuardianModel.HIP_FORWARD[i] + sx * GuardianModel.HIP_LEFT[i], BODY_HEIGHT + 0.0625,
                    fz * GuardianModel.HIP_FORWARD[i] + sz * GuardianModel.HIP_LEFT[i], true);
            double hipX = ex + tx, hipY = ey + ty, hipZ = ez + tz;
            toWall(set, 1, hx * REST_RADIUS + fx * 0.25, 0, hz * REST_RADIUS + fz * 0.25, true);
            double restX = ex + tx + vx, restZ = ez + tz + vz;
            // Never above the hip.
            double restY = Math.min(ey + ty + vy, hipY);
            double dx = restX - set.fx[i], dy = restY - set.fy[i], dz = restZ - set.fz[i];
            // Height counts fully here, not at half weight as on the ground.
            double off = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (set.placed && !(off > SNAP_DISTANCE)) {
                double rx = set.fx[i] - hipX, ry = set.fy[i] - hipY, rz = set.fz[i] - hipZ;
                // A foot more than 0.25 above its hip must step even when within reach.
                boolean overreach = rx * rx + ry * ry + rz * rz > OVERREACH * OVERREACH
                        || set.fy[i] > hipY + HIGH_STEP;
                if (off <= STEP_DISTANCE && !overreach) {
                    continue;
                }
                if (!overreach && (SET[i] == 0 ? airborne[1] > 0 : airborne[0] > 0)) {
                    continue;
                }
            }

            wallFooting(level, hipX, hipY, hipZ, restX, restY, restZ, set.nx, set.nz);
            // On the first pass every foot snaps, and any step in progress is dropped.
            if (!set.placed || off > SNAP_DISTANCE) {
                // New or too far to walk: the foot snaps to its spot.
                set.fx[i] = hitX;
                set.fy[i] = hitY;
                set.fz[i] = hitZ;
                set.stepAt[i] = Double.NaN;
                continue;
            }
            double gx = hitX - set.fx[i], gy = hitY - set.fy[i], gz = hitZ - set.fz[i];
            if (gx * gx + gy * gy + gz * gz < 0.09) {
                continue;
            }
            // On the wall the step arc bulges away from the face.
            beginStep(set, i, now, set.nx, 0, set.nz);
            airborne[SET[i]]++;
        }
        set.placed = true;
    }

    /**
     * The nearest foothold on the face: from the resting spot, probe from just outside the face inward,
     * lowering the search in half-block steps. A block hit outside the face is stood on; one hit in the face
     * gets the foot placed on the face side. With nothing found, the ground search is used instead.
     */
    private void wallFooting(Level level, double hipX, double hipY, double hipZ,
                             double restX, double restY, double restZ, double nx, double nz) {
        // The search covers five heights, from 0 to 2 blocks down in halves. The 1e-6 keeps an end
        // bound from dropping out through rounding.
        for (double down = 0; down <= WALL_DROP + 1e-6; down += 0.5) {
            double y = restY - down;
            // Each height is probed at 18 points, from 0.6 outside the face to 1.525 inside it.
            for (double in = -WALL_PROBE_OUT; in <= WALL_PROBE_IN + 1e-6; in += 0.125) {
                double x = restX - nx * in;
                double z = restZ - nz * in;
                probe.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
                // y - probe.getY() is the height within the cell. A slab topping out at 0.5 is
                // missed by a probe 0.7 into its cell.
                double top = solidTop(level, probe);
                // Only cells whose solid part reaches the probed height count.
                if (top <= 0 || y - probe.getY() >= top) continue;
                // A negative in lies outside the face, so the foot stands on that block, never
                // above the hip. Otherwise n's components are -1, 0 or 1, the 0.5 tests read their
                // sign, and the 0.02 keeps the foot off the block surface.
                if (in < 0) {
                    hitX = x;
                    hitY = Math.min(probe.getY() + top, hipY);
                    hitZ = z;
                } else {
                    // Snap to the face the leg approached from.
                    hitX = nx > 0.5 ? probe.getX() + 1.02 : nx < -0.5 ? probe.getX() - 0.02 : x;
                    hitY = y;
                    hitZ = nz > 0.5 ? probe.getZ() + 1.02 : nz < -0.5 ? probe.getZ() - 0.02 : z;
                }
                return;
            }
        }
        // With nothing on the face, ground footing is used, still capped at hip height.
        footing(level, hipX, hipY, hipZ, restX, restY, restZ);
        hitY = Math.min(hitY, hipY);
    }

    private static double ease(double t) {
        // Smoothstep maps 0 to 0 and 1 to 1, flat at both ends; ease(0.5) = 0.5.
        return t * t * (3 - 2 * t);
    }

    private static double stepT(Legs set, int i, double now) {
        // -1 marks a planted foot. The clamp holds a finished but not yet landed step at its
        // target, as happens while stepping is skipped.
        return Double.isNaN(set.stepAt[i]) ? -1
                : Mth.clamp((now - set.stepAt[i]) / STEP_TICKS, 0, 1);
    }

    /** A stepping foot's X, eased between its endpoints plus the arc. */
    private static double footX(Legs set, int i, double now) {
        double t = stepT(set, i, now);
        if (t < 0) {
            return set.fx[i];
        }
        // sin(πt) is 0 at both ends, so the arc adds up to STEP_LIFT (0.55) only mid-step, and the
        // foot lands exactly on its target.
        return Mth.lerp(ease(t), set.ax[i], set.bx[i]) + Math.sin(Math.PI * t) * STEP_LIFT * set.lx[i];
    }

    /**
     * Y eases asymmetrically: a foot stepping up rises early in the step, a foot stepping down drops late,
     * and a level step stays symmetric. The arc lifts it mid-step.
     */
    private static double footY(Legs set, int i, double now) {
        double t = stepT(set, i, now);
        if (t < 0) {
            return set.fy[i];
        }
        double dy = set.by[i] - set.ay[i];
        // Stepping up, the height finishes by t = 0.625; stepping down, it starts at t = 0.375. At
        // t = 0.5 a rising foot is 90% of the way, a dropping one 10%. Within 0.1 blocks counts as
        // level.
        double ez = dy > 0.1 ? ease(Math.min(1, t * 1.6))
                : dy < -0.1 ? ease(Math.max(0, t * 1.6 - 0.6))
                : ease(t);
        return Mth.lerp(ez, set.ay[i], set.by[i]) + Math.sin(Math.PI * t) * STEP_LIFT * set.ly[i];
    }

    private static double footZ(Legs set, int i, double now) {
        double t = stepT(set, i, now);
        if (t < 0) {
            return set.fz[i];
        }
        return Mth.lerp(ease(t), set.az[i], set.bz[i]) + Math.sin(Math.PI * t) * STEP_LIFT * set.lz[i];
    }

    /**
     * Find footing between a hip and its resting spot. A full block in the way at wall height stops the
     * foot just before it; otherwise the foot stands on the ground at the resting spot, unless a raised
     * step between hip and spot is found first, which the foot then stands on.
     */
    private void footing(Level level, double hipX, double hipY, double hipZ,
                         double restX, double baseY, double restZ) {
        double dx = restX - hipX, dz = restZ - hipZ;
        double length = Math.sqrt(dx * dx + dz * dz);
        // Samples are at most 0.35 apart: a 2.75 reach takes 8.
        int samples = Math.max(1, (int) Math.ceil(length / 0.35));
        // A full block 1.5 above the base counts as a wall across the leg's path.
        double wallY = baseY + 1.5;
        for (int k = 1; k <= samples; k++) {
            double t = (double) k / samples;
            double x = hipX + dx * t;
            double z = hipZ + dz * t;
            probe.set(Mth.floor(x), Mth.floor(wallY), Mth.floor(z));
            // Only near-full cells (top 0.99 or more) stop a foot; slabs and lower shapes do not.
            if (solidTop(level, probe) < 0.99) {
                continue;
            }
            // A wall: plant just short of it.
            double back = 0.12 / Math.max(0.001, length);
            // back is a fraction of the hip-to-rest line, setting the foot 0.12 blocks off the
            // wall. The 0.001 floor keeps it finite.
            hitX = x - dx * back;
            hitY = Math.min(wallY, hipY);
            hitZ = z - dz * back;
            return;
        }
        double ground = groundTop(level, restX, restZ, baseY);
        hitX = restX;
        // With no ground within reach, the foot hangs one block below the base.
        hitY = Double.isNaN(ground) ? baseY - 1.0 : ground;
        hitZ = restZ;
        // Walk back toward the hip looking for a step clearly higher than the spot's ground.
        for (double back = STEP_SAMPLE; back <= Math.min(STEP_BACK, length * 0.7) + 1e-6; back += STEP_SAMPLE) {
            // The walk back covers at most 1.4 blocks and 70% of the way. At zero length its bound
            // is 0 and it never runs, so length is never a divisor here.
            double t = 1.0 - back / length;
            double x = hipX + dx * t;
            double z = hipZ + dz * t;
            double top = groundTop(level, x, z, baseY);
            // A step must top the spot's ground by more than 0.4 to count.
            if (Double.isNaN(top) || top <= hitY + 0.4) {
                continue;
            }
            // This moves 0.1 blocks further toward the hip, onto the step.
            double in = 0.1 / length;
            hitX = x - dx * in;
            hitY = top > hipY + REACH_ABOVE_HIP ? hipY : top;
            hitZ = z - dz * in;
            return;
        }
        // Any foothold more than 1 above the hip is held at hip height.
        if (hitY > hipY + REACH_ABOVE_HIP) {
            hitY = hipY;
        }
    }

    /**
     * The top of the first solid block walking down from a block above {@code baseY} to four below, or NaN.
     */
    private double groundTop(Level level, double x, double z, double baseY) {
        // The search covers six cells: for baseY 64.3, y 65 down to 60.
        int top = Mth.floor(baseY + 1.0);
        int bottom = Mth.floor(baseY) - 4;
        for (int y = top; y >= bottom; y--) {
            probe.set(Mth.floor(x), y, Mth.floor(z));
            double h = solidTop(level, probe);
            if (h > 0) {
                // This is the top of the block, partial shapes included: a slab in cell 63 gives
                // 63.5.
                return y + h;
            }
        }
        return Double.NaN;
    }

    private static double solidTop(Level level, BlockPos.MutableBlockPos pos) {
        if (!level.isLoaded(pos)) {
            // Unloaded cells count as empty.
            return 0;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return 0;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        // This is the collision height within the cell: 0 for no collision, 1 for a full block,
        // and above 1 for taller shapes.
        return shape.isEmpty() ? 0 : shape.max(Direction.Axis.Y);
    }

    /**
     * One leg from a hip to a foot (relative to the guardian's position), bending at a knee solved from the
     * femur and tibia lengths toward a pole vector.
     */
    private void leg(PoseStack pose, VertexConsumer out, int light, int overlay, int color,
                     double hipX, double hipY, double hipZ, double footX, double footY, double footZ,
                     double poleX, double poleY, double poleZ) {
        double dx = footX - hipX, dy = footY - hipY, dz = footZ - hipZ;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Just under full femur + tibia reach.
        double max = 3.4490000000000003;
        // FEMUR + TIBIA is 3.45, and the knee solve below has a real bend only for d under it. A
        // farther foot is drawn short of its target along the same line.
        if (d > max) {
            double k = max / d;
            dx *= k;
            dy *= k;
            dz *= k;
            footX = hipX + dx;
            footY = hipY + dy;
            footZ = hipZ + dz;
            d = max;
        }
        d = Math.max(d, 0.05);
        double nx = dx / d, ny = dy / d, nz = dz / d;
        double px = poleX, py = poleY, pz = poleZ;
        double dot = px * nx + py * ny + pz * nz;
        px -= dot * nx;
        py -= dot * ny;
        pz -= dot * nz;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        if (pl < 1.0e-4) {
            px = -nz;
            py = 0.0;
            pz = nx;
            pl = Math.max(1.0e-4, Math.sqrt(px * px + pz * pz));
        }
        px /= pl;
        py /= pl;
        pz /= pl;

        // Circle intersection from the two bone lengths: a is how far along the hip-to-foot line
        // the knee sits, h how far it stands off toward the pole. At the clamped reach d = 3.449,
        // a ≈ 1.549 and h ≈ 0.04, so the knee is nearly straight.
        double a = (FEMUR * FEMUR - TIBIA * TIBIA + d * d) / (2.0 * d);
        double h = Math.sqrt(Math.max(0.0, FEMUR * FEMUR - a * a));
        double kx = hipX + nx * a + px * h;
        double ky = hipY + ny * a + py * h;
        double kz = hipZ + nz * a + pz * h;

        // This must run right before the knee. It leaves the femur's orientation in rotation for
        // the knee, and the tibia then overwrites it.
        segment(pose, out, light, overlay, color, this.model.femur(), 23.0F, 1.0F,
                hipX, hipY, hipZ, kx, ky, kz, px, py, pz);
        // The knee uses the femur's orientation, left in the rotation by the segment above.
        pose.pushPose();
        pose.translate(kx, ky, kz);
        pose.mulPose(this.rotation);
        this.model.knee().render(pose, out, light, overlay, color);
        pose.popPose();
        // The lower leg splits into tibia and tarsus by their 17 and 11 pixel lengths.
        double split = 17.0F / 28.0F;
        double mx = kx + (footX - kx) * split;
        double my = ky + (footY - ky) * split;
        double mz = kz + (footZ - kz) * split;
        segment(pose, out, light, overlay, color, this.model.tibia(), 17.0F, TIBIA_WIDTH, kx, ky, kz, mx, my, mz, px, py, pz);
        segment(pose, out, light, overlay, color, this.model.tarsus(), 11.0F, TARSUS_WIDTH, mx, my, mz, footX, footY, footZ, px, py, pz);
    }

    /**
     * Draw one limb box between two points. The +Y bone axis aims along the segment, +Z toward the pole,
     * and length is stretched so the scaled box ends exactly on both joints.
     */
    private void segment(PoseStack pose, VertexConsumer out, int light, int overlay, int color,
                         ModelPart part, float lengthPx, float width,
                         double ax, double ay, double az, double bx, double by, double bz,
                         double px, double py, double pz) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0e-5) {
            return;
        }
        dx /= length;
        dy /= length;
        dz /= length;
        double dot = px * dx + py * dy + pz * dz;
        double ux = px - dot * dx;
        double uy = py - dot * dy;
        double uz = pz - dot * dz;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul < 1.0e-4) {
            // The pole runs along the bone: pick any stable perpendicular instead.
            ux = -dz;
            uy = 0.0;
            uz = dx;
            ul = Math.sqrt(ux * ux + uz * uz);
            if (ul < 1.0e-4) {
                ux = 1.0;
                uz = 0.0;
                ul = 1.0;
            }
        }
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // s = d × u completes a right-handed frame with the bone and the pole.
        double sx = dy * uz - dz * uy;
        double sy = dz * ux - dx * uz;
        double sz = dx * uy - dy * ux;
        // JOML takes these nine values column by column. Local X maps to s, Y to the bone and Z to
        // the pole, and setFromNormalized needs all three orthonormal.
        this.basis.set((float) sx, (float) sy, (float) sz, (float) dx, (float) dy, (float) dz,
                (float) ux, (float) uy, (float) uz);
        this.rotation.setFromNormalized(this.basis);
        pose.pushPose();
        pose.translate(ax, ay, az);
        pose.mulPose(this.rotation);
        // The box is lengthPx pixels long, or lengthPx / 16 blocks, so this stretch makes it span
        // the joints exactly. A 23 px femur over 1.55 blocks scales by 1.55 * 16 / 23 ≈ 1.08.
        pose.scale(width, (float) (length * 16.0 / lengthPx), width);
        part.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    /**
     * The fall: <b>0</b> on its feet, <b>1</b> fully on its side. A held pose above 1 gives the tilt
     * directly; otherwise it follows {@code deathTime}.
     */
    private static double deathTilt(CoreGuardianEntity guardian, float partialTick, double held) {
        // A held pose encodes the tilt as held - 1: held 1.5 lies half over, and 2 or more lies
        // fully over.
        if (held >= 1) {
            return Mth.clamp(held - 1.0, 0, 1);
        }
        if (guardian.deathTime <= 0) {
            return 0;
        }
        // The square root makes the body tip fast and settle slowly. It reaches 1 once deathTime +
        // partialTick - 1 is 12.5 ticks; at deathTime 6 the tilt is sqrt(0.4) ≈ 0.63.
        return Math.min(1.0, Math.sqrt(Math.max(
                0, (guardian.deathTime + partialTick - 1.0F) / 20.0F * 1.6F)));
    }

    /**
     * Which leg twitches right now, and how far through its twitch (0..1), or -1 when none does. Derived
     * by hashing the time slot and entity id, so it is a pure function of the clock.
     */
    private static double twitch(CoreGuardianEntity guardian, double now, int[] leg) {
        // Each guardian's clock is shifted by 13 ticks per id, so downed guardians do not twitch
        // in step.
        double own = now + guardian.getId() * 13.0;
        long slot = (long) Math.floor(own / TWITCH_EVERY);
        // Slot and id are mixed so that neighbouring slots and guardians get unrelated values.
        // Stillness, start and leg each read different bits of the result.
        long hash = slot * 0x9E3779B97F4A7C15L + guardian.getId() * 0xC2B2AE3D27D4EB4FL;
        hash ^= hash >>> 29;
        hash *= 0xBF58476D1CE4E5B9L;
        hash ^= hash >>> 32;
        // One slot in three stays still.
        if (Math.floorMod(hash, 3) == 0) {
            return -1;
        }
        // floorMod keeps each pick non-negative even for a negative hash. start is 0..31, so the
        // 8-tick twitch ends by tick 39 and never runs past its 40-tick slot.
        double start = Math.floorMod(hash >>> 8, TWITCH_EVERY - TWITCH_TICKS);
        double t = (own - slot * (double) TWITCH_EVERY - start) / TWITCH_TICKS;
        // Outside its window the slot is still, and leg[0] keeps what the caller set.
        if (t < 0 || t > 1) {
            return -1;
        }
        leg[0] = Math.floorMod(hash >>> 20, LEGS);
        return t;
    }

    /**
     * The guardian lying on its back, legs curled over its belly, tipped over by {@code tilt}.
     */
    private void drawFallen(PoseStack pose, VertexConsumer out, int light, int overlay, int color,
                            float yawDegrees, double fx, double fz, double sx, double sz,
                            double tilt, int twitchLeg, double twitch) {
        pose.pushPose();
        // Lay the whole pose over about the horizontal axis along the facing.
        if (tilt > 0) {
            // The turn pivots at body height, so the body tips about its middle.
            pose.translate(0, FALLEN_BODY_Y, 0);
            pose.mulPose(new Quaternionf().rotateAxis(
                    (float) (tilt * Math.PI * 0.5), (float) fx, 0, (float) fz));
            pose.translate(0, -FALLEN_BODY_Y, 0);
        }

        // Flipped onto its back, with dark eyes.
        pose.pushPose();
        pose.translate(0, FALLEN_BODY_Y, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - yawDegrees));
        // This is a half roll onto the back.
        pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
        pose.scale(-1.0F, -1.0F, 1.0F);
        // The model is shared, so the dark eyes are reset right after this draw.
        this.model.eyesDark(true);
        this.model.body().render(pose, out, light, overlay, color);
        this.model.eyesDark(false);
        pose.popPose();

        // Tips vary by 0.06 * (i * 5 % 3 - 1), which cycles -0.06, +0.06, 0 over the legs.
        double belly = FALLEN_BODY_Y + BELLY;
        for (int i = 0; i < LEGS; i++) {
            double bearing = Math.toRadians(BEARING[i]);
            double hx = fx * Math.cos(bearing) + sx * Math.sin(bearing);
            double hz = fz * Math.cos(bearing) + sz * Math.sin(bearing);
            double hipX = fx * GuardianModel.HIP_FORWARD[i] + sx * GuardianModel.HIP_LEFT[i];
            // Hips sit below the origin here because the body is upside down.
            double hipY = FALLEN_BODY_Y - 0.0625;
            double hipZ = fz * GuardianModel.HIP_FORWARD[i] + sz * GuardianModel.HIP_LEFT[i];
            double along = GuardianModel.HIP_FORWARD[i] * CURL_ALONG;
            double footX = fx * along + hx * CURL_IN;
            double footZ = fz * along + hz * CURL_IN;
            // Feet at slightly different heights so no two tips pile at one point.
            double footY = belly + CURL_UP + 0.06 * (i * 5 % 3 - 1);
            // The twitching leg lashes out along its bearing and up, then back.
            if (i == twitchLeg && twitch > 0) {
                // The foot goes out and back over the twitch, peaking halfway.
                double k = Math.sin(Math.PI * Math.min(1.0, twitch));
                footX += hx * TWITCH_OUT * k;
                footY += TWITCH_UP * k;
                footZ += hz * TWITCH_OUT * k;
            }
            leg(pose, out, light, overlay, color, hipX, hipY, hipZ, footX, footY, footZ, 0, 1, 0);
        }

        pose.popPose();
    }

    /**
     * Draw the body, shifted and turned onto the wall by the current climb tilt.
     */
    private void drawBodyOn(Legs set, PoseStack pose, VertexConsumer out, int light, int overlay, int color,
                            float yawDegrees, double bodyY) {
        // A level body gets no extra transform.
        if (set.tilt <= 0) {
            drawBody(pose, out, light, overlay, color, yawDegrees, bodyY);
            return;
        }
        pose.pushPose();
        // This uses the same shift and axis as toWall with body set, and the two must agree or the
        // legs detach.
        pose.translate(-set.nx * HALF_WIDTH * set.tilt, CLIMB_MIDDLE * set.tilt,
                -set.nz * HALF_WIDTH * set.tilt);
        pose.mulPose(new Quaternionf().rotateAxis(
                (float) (set.tilt * Math.PI * 0.5), (float) set.nz, 0.0F, (float) -set.nx));
        drawBody(pose, out, light, overlay, color, yawDegrees, bodyY);
        pose.popPose();
    }

    private void drawBody(PoseStack pose, VertexConsumer out, int light, int overlay, int color, float yawDegrees,
                          double bodyY) {
        pose.pushPose();
        pose.translate(0, bodyY, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - yawDegrees));
        // Model parts are built Y-down, and this flip stands the body up.
        pose.scale(-1.0F, -1.0F, 1.0F);
        this.model.body().render(pose, out, light, overlay, color);
        pose.popPose();
    }

    /** The chrysalis, drawn inverted like the body, widened by {@code pulse}. */
    private void drawChrysalis(PoseStack pose, VertexConsumer out, int light, int overlay, int color,
                               float yawDegrees, float pulse) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - yawDegrees));
        // The breath widens X and Z only; the height stays.
        pose.scale(-pulse, -1.0F, pulse);
        this.model.chrysalis().render(pose, out, light, overlay, color);
        pose.popPose();
    }

    /** The silk stays opaque around a pinned body even while the guardian is hidden. */
    private static VertexConsumer silk(MultiBufferSource buffers, VertexConsumer skin, boolean hidden,
                                       ResourceLocation texture, CoreGuardianEntity guardian) {
        return hidden && guardian.pinnedEntityId() >= 0
                ? buffers.getBuffer(RenderType.entityCutoutNoCull(texture))
                : skin;
    }

    /**
     * The silk cocoon: bands stacked around the pinned body, growing upward as the wrap progresses.
     */
    private void drawCocoon(CoreGuardianEntity guardian, float partialTick, double now, PoseStack pose,
                            VertexConsumer out, int light, double ex, double ey, double ez) {
        int id = guardian.pinnedEntityId();
        if (id < 0) {
            return;
        }
        Entity body = guardian.level().getEntity(id);
        if (body == null) {
            return;
        }
        // The cocoon is at least 5% wrapped as soon as the body is pinned. The 1-tick floor keeps
        // a zero cocoon time from dividing by zero.
        double t = Mth.clamp((now - guardian.pinnedAt()) / Math.max(1.0, guardian.cocoonTicks()), 0.05, 1.0);
        double bx = Mth.lerp(partialTick, body.xo, body.getX()) - ex;
        double by = Mth.lerp(partialTick, body.yo, body.getY()) - ey;
        double bz = Mth.lerp(partialTick, body.zo, body.getZ()) - ez;
        double bodyH = body.getBbHeight() * t;
        // A body 0.6 wide gives (0.6 * 0.62 + 0.08) * 2 ≈ 0.90.
        double bodyW = (body.getBbWidth() * 0.62 + 0.08) * 2.0;
        double height = bodyH / COCOON_BANDS;
        for (int i = 0; i < COCOON_BANDS; i++) {
            // End bands are a little narrower, and each band's width varies slightly per guardian.
            double spread = bodyW * (i != 0 && i != COCOON_BANDS - 1 ? 1.0 : 0.86)
                    * (1.0 + 0.05 * ((i * 7 + id) % 3 - 1));
            // Since id is not negative here, each band's width varies by -5%, 0 or +5%. Bands
            // twist alternately by 0.14 or 0.19 radians.
            float yaw = (i % 2 == 0 ? 1.0F : -1.0F) * (0.14F + 0.05F * ((i + id) % 2));
            pose.pushPose();
            // Each band is centred in its quarter of the wrapped height.
            pose.translate(bx, by + height * (i + 0.5), bz);
            // This rewrites the shared rotation scratch, the same one a femur hands to its knee.
            // No knee is drawn in between.
            pose.mulPose(rotation.rotationY(yaw));
            pose.scale((float) (spread * 2.0), (float) (height * 1.12 * 2.0), (float) (spread * 2.0));
            model.silk().render(pose, out, light, OverlayTexture.NO_OVERLAY, -1);
            pose.popPose();
        }
    }

}
