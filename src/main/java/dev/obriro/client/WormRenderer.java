package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreWormEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.phys.Vec3;

/**
 * The Core Worm, drawn along its spine: a segmented tube that sways and swells,
 * with rootlets along its underside, a fan of fibres at the tail, a bone face at
 * the head and leaves along its back. While alive it carries an emissive glow
 * layer; once withering it switches to grey textures and stops moving.
 */
public final class WormRenderer extends EntityRenderer<CoreWormEntity> {

    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("core_colony",
            "textures/entity/worm.png");
    static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("core_colony",
            "textures/entity/worm_glow.png");
    static final ResourceLocation GREY =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/worm_grey.png");
    // Foliage and withered foliage.
    static final ResourceLocation LEAF =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/worm_leaf.png");
    static final ResourceLocation LEAF_GREY =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/worm_leaf_grey.png");
    /**
     * The eyes type draws the glow additively at full brightness, over the lit body.
     */
    private static final RenderType GLOW_TYPE = RenderType.eyes(GLOW);

    // ---- shape -------------------------------------------------------------------------

    /** Rings per body segment. */
    static final int RINGS_PER_SEGMENT = 6;
    /** Cylinder edges. */
    static final int SIDES = 8;
    /** Rings along the spine; ring 0 is the head end, ring {@code RINGS} the tail end. */
    static final int RINGS = 60;

    /** Ring radius at a segment's ends, as a fraction of its middle. */
    static final double BEAD = 0.88;
    /** How far the flank wriggles side to side, in blocks. */
    static final double SWAY = 0.09;
    /** Sway wavelength along the body, in blocks. */
    static final double SWAY_WAVE = 2.5;
    /** Sway period, seconds. */
    static final double SWAY_SECONDS = 2.4;
    /** How far the body swells (fraction of radius). */
    static final double SWELL = 0.08;
    /** Swell wavelength in blocks, and its period in seconds. */
    static final double SWELL_WAVE = 1.25, SWELL_SECONDS = 1.6;
    /** Distance from each end over which the body tapers to a point. */
    static final double TIP = 0.12;
    static final float GLOW_STRENGTH = 0.5F;

    // ---- texture scale ----------------------------------------------------------------

    /** Texels along the body's length. */
    static final double SHEET_LENGTH = 64.0;
    /** Size of one texel across the body, in blocks. */
    static final double PX_ACROSS = 0.06285714285714286;

    /** Spread of the per-ring radius variation. */
    static final double RING_VARY = 0.28;
    /** Size of the fixed per-joint jogs, in texels. */
    static final double JOG = 0.9;

    // ---- knots -------------------------------------------------------------------------

    /** Where each bony knot swells, as a fraction of the body measured from the tail. */
    static final double[] KNOTS = {0.22, 0.41, 0.63, 0.80};
    /** How far each knot swells, in texels. */
    static final double KNUCKLE = 1.1;
    /** Rings either side of a knot's peak that still swell. */
    static final double KNUCKLE_RINGS = 2.5;

    // ---- rootlets ----------------------------------------------------------------------

    /** Number of rootlets along the underside. */
    static final int ROOTLETS = 26;
    /** Chance in percent of a rootlet that also sends a fork off its middle. */
    static final int FORKS = 35;

    // Where each leaf attaches, as a fraction of the body from the tail.
    static final double[] LEAVES = {0.30, 0.50, 0.58, 0.72, 0.87};

    /**
     * Rootlet stroke widths in blocks, tapering from base to bend to tip.
     */
    static final float ROOT_BASE = 0.05F;
    static final float ROOT_BEND = 0.036F;
    static final float ROOT_END = 0.02F;

    // Texture regions for the rootlet strokes and the bone face.
    static final float BARK_U0 = 0.125F, BARK_U1 = 0.875F;
    static final float BARK_V0 = 0.125F, BARK_V1 = 0.25F;
    static final float BONE_U0 = 0.25F, BONE_U1 = 0.9375F;
    static final float BONE_V0 = 0.5F, BONE_V1 = 0.5625F;

    // scratch, sized once
    private final double[] cx = new double[RINGS + 1], cy = new double[RINGS + 1], cz = new double[RINGS + 1];
    /** Per-ring tangent basis: {@code f} along, {@code s} and {@code t} across. */
    private final double[] fx = new double[RINGS + 1], fy = new double[RINGS + 1], fz = new double[RINGS + 1];
    private final double[] sx = new double[RINGS + 1], sy = new double[RINGS + 1], sz = new double[RINGS + 1];
    private final double[] tx = new double[RINGS + 1], ty = new double[RINGS + 1], tz = new double[RINGS + 1];
    private final double[] rad = new double[RINGS + 1];
    private final int[] lights = new int[RINGS + 1];
    private final float[] px = new float[(RINGS + 1) * SIDES];
    private final float[] py = new float[(RINGS + 1) * SIDES];
    private final float[] pz = new float[(RINGS + 1) * SIDES];
    private final float[] nx = new float[(RINGS + 1) * SIDES];
    private final float[] ny = new float[(RINGS + 1) * SIDES];
    private final float[] nz = new float[(RINGS + 1) * SIDES];
    private final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
    private final double[] chain = new double[9];

    public WormRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The worm casts no round ground shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(CoreWormEntity worm) {
        // A withering worm reports the grey sheet, matching the body texture chosen in render.
        return ColonyWithering.withering(worm) ? GREY : TEXTURE;
    }

    @Override
    public void render(CoreWormEntity worm, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (!worm.hasBody() || worm.isInvisible()) return;

        boolean dead = ColonyWithering.withering(worm);
        float tick = ColonyWithering.drawTick(worm, pt);
        // The spine must hold at least RINGS + 1 points, one per ring.
        Vec3[] spine = worm.spine(worm.head(tick), RINGS);
        Vec3 origin = worm.getPosition(pt);
        // Twenty ticks per second, so this is in seconds.
        double time = (worm.tickCount + tick) / 20.0;
        double length = CoreWormEntity.length();
        double along = length / RINGS;            // blocks per ring
        double across = length / SHEET_LENGTH;    // blocks per texel, along the body
        // Seeding every hash by entity id keeps each worm's jitter the same from frame to frame.
        int wid = worm.getId();
        double sway = dead ? 0.0 : SWAY;

        // ---- frames along the spine (cached world-space rings) -----------------------------
        double lastX = 1.0, lastY = 0.0, lastZ = 0.0;
        // The sentinel forces a light sample on ring 0.
        long last = Long.MIN_VALUE;
        int prevLight = 0;
        for (int k = 0; k <= RINGS; k++) {
            Vec3 at = spine[k];

            // heading: along the spine, major-axis-safe basis for the rim
            Vec3 ahead = spine[Math.max(k - 1, 0)], behind = spine[Math.min(k + 1, RINGS)];
            double dx = ahead.x - behind.x, dy = ahead.y - behind.y, dz = ahead.z - behind.z;
            double fl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Coincident spine points reuse the previous heading; ring 0 falls back to +X.
            if (fl < 1.0e-4) { dx = lastX; dy = lastY; dz = lastZ; }
            else { dx /= fl; dy /= fl; dz /= fl; }
            lastX = dx; lastY = dy; lastZ = dz;
            fx[k] = dx; fy[k] = dy; fz[k] = dz;

            double rx, ry, rz;
            // s = f x ref, with ref = world up unless the heading is within about 11 degrees of
            // vertical, then +X. Either way the cross product keeps a length of at least about
            // 0.2, so the normalise never divides by zero.
            double ref = Math.abs(dy) > 0.98 ? 1 : 0, refY = Math.abs(dy) > 0.98 ? 0 : 1;
            rx = dy * 0 - dz * refY;
            ry = dz * ref - dx * 0;
            rz = dx * refY - dy * ref;
            double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
            rx /= rl; ry /= rl; rz /= rl;
            sx[k] = rx; sy[k] = ry; sz[k] = rz;
            // t = s x f. For a level heading t is world up, so -t is the underside and +t the
            // back.
            double ux = ry * dz - rz * dy, uy = rz * dx - rx * dz, uz = rx * dy - ry * dx;
            double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            ux /= ul; uy /= ul; uz /= ul;
            tx[k] = ux; ty[k] = uy; tz[k] = uz;

            // the wriggle, plus fixed per-joint jogs (three rings to a joint)
            double d = k * along, depth = d / length;
            double offSide = sway * Math.sin(2 * Math.PI * (d / SWAY_WAVE + time / SWAY_SECONDS))
                    + (hash01(wid, k / 3, 1) - 0.5) * JOG * PX_ACROSS;
            double offUp = (hash01(wid, k / 3, 2) - 0.5) * JOG * PX_ACROSS;
            cx[k] = at.x - origin.x + sx[k] * offSide + ux * offUp;
            cy[k] = at.y - origin.y + sy[k] * offSide + uy * offUp;
            cz[k] = at.z - origin.z + sz[k] * offSide + uz * offUp;

            // the profile, then its features: the segment beads, the swell, and the knots
            double knit = k % RINGS_PER_SEGMENT / (double) RINGS_PER_SEGMENT;
            // Both waves travel along the body, in opposite directions: the swell (d - time) moves
            // toward the tail, the sway (d + time) toward the head.
            double throb = dead ? 0 : SWELL * Math.sin(2 * Math.PI * (d / SWELL_WAVE - time / SWELL_SECONDS));
            // knit runs 0..5/6 within a segment, so the bead factor goes from 0.88 at a joint to
            // 1.0 mid-segment. Hashing k / 2 gives pairs of rings one size factor in 0.86..1.14.
            double r = CoreWormEntity.radius(depth)
                    * (BEAD + 0.12 * Math.sin(Math.PI * knit)) // fattest mid-segment
                    * (1 + throb)
                    * (0.86 + 0.28 * hash01(wid, k / 2, 3)); // per-ring size variation
            for (double knot : KNOTS) {
                // Each knot snaps to the nearest segment boundary. Example: knot 0.22 gives 0.78 *
                // 60 / 6 = 7.8, which rounds to 8, so ring 48.
                int rn = Math.round((float) ((1 - knot) * RINGS / (double) RINGS_PER_SEGMENT)) * RINGS_PER_SEGMENT;
                // With 2.5, rings 0, 1 and 2 away from the peak get weights 1, 0.6 and 0.2. Rings
                // 3 or more away get none.
                double near = Math.max(0, 1 - Math.abs(k - rn) / KNUCKLE_RINGS);
                // The sin(pi * depth) factor shrinks knots near the ends; ring 48 (depth 0.8) gets
                // about 0.59 of the full bump.
                r += KNUCKLE * PX_ACROSS * near * Math.sin(Math.PI * depth);
            }
            // taper to points at both ends
            double free = Math.min(1, Math.min(d, length - d) / TIP);
            // The radius reaches 0 at rings 0 and RINGS, closing both ends. Example: 0.03 blocks
            // from an end gives free = 0.25, so r is halved.
            r *= Math.sqrt(free);
            rad[k] = r;

            // The rim normal is the outward radial direction (s cos a + t sin a). It ignores the
            // taper.
            for (int j = 0; j < SIDES; j++) {
                double a = 2 * Math.PI * j / SIDES;
                double ca = Math.cos(a), ca2 = Math.sin(a);
                double ox = sx[k] * ca + ux * ca2, oy = sy[k] * ca + uy * ca2, oz = sz[k] * ca + uz * ca2;
                int v = k * SIDES + j;
                nx[v] = (float) ox; ny[v] = (float) oy; nz[v] = (float) oz;
                px[v] = (float) (cx[k] + ox * r);
                py[v] = (float) (cy[k] + oy * r);
                pz[v] = (float) (cz[k] + oz * r);
            }

            // light: the brighter of the ring's own block and the one above it,
            // sampled once per block the spine passes through
            cell.set(at.x, at.y, at.z);
            // cell.move below shifts cell, but the next ring resets it with set.
            long here = cell.asLong();
            if (here != last) {
                last = here;
                int a = LevelRenderer.getLightColor(worm.level(), cell);
                int b = LevelRenderer.getLightColor(worm.level(), cell.move(0, 1, 0));
                prevLight = Math.max(a, b);
            }
            lights[k] = prevLight;
        }

        // The overlay carries the hurt tint onto the body and the strokes.
        int overlay = LivingEntityRenderer.getOverlayCoords(worm, 0.0F);
        // Positions are relative to the interpolated entity position (origin was subtracted
        // above), the point the pose stack is centred on during render.
        PoseStack.Pose top = pose.last();

        // The tube and roots both write to this consumer, so the bark and bone UV regions must lie
        // on both the normal and the grey sheets. All of them go in before another render type's
        // buffer is fetched below. Keep that order: a shared buffer source may end its current
        // batch when a different type is requested.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(dead ? GREY : TEXTURE));
        // uvs true uses the sampled per-ring light; false forces full bright. A tint of -1 is
        // opaque white.
        tube(top, out, true, overlay, -1);

        // ---- rootlets, tail fibres and the bone face, on the body's sheet --------------
        roots(top, out, wid, along, dead, overlay);

        // ---- foliage ------------------------------------------------------------------
        leaves(top, buffers.getBuffer(RenderType.entityCutoutNoCull(dead ? LEAF_GREY : LEAF)),
                wid, across, dead, overlay);

        // ---- the glow: its own surface, full bright in any light -------------------------
        if (!dead) {
            // Alpha 1 with each channel at GLOW_STRENGTH, so the glow is half intensity.
            tube(top, buffers.getBuffer(GLOW_TYPE), false, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.colorFromFloat(1.0F, GLOW_STRENGTH, GLOW_STRENGTH, GLOW_STRENGTH));
        }
    }

    /**
     * The cached rings as quads: one texture repeat per segment along the body,
     * one around it.
     */
    private void tube(PoseStack.Pose top, VertexConsumer out, boolean uvs, int overlay, int tint) {
        // u repeats once per segment (six rings, 1/6 each) and v runs once around the rim. The
        // last side wraps to vertex 0 but takes v = 1, so the texture does not smear back across
        // the seam.
        for (int k = 0; k < RINGS; k++) {
            int seg = k % RINGS_PER_SEGMENT;
            float u0 = seg / (float) RINGS_PER_SEGMENT, u1 = (seg + 1) / (float) RINGS_PER_SEGMENT;
            int li0 = uvs ? lights[k] : LightTexture.FULL_BRIGHT;
            int li1 = uvs ? lights[k + 1] : LightTexture.FULL_BRIGHT;
            for (int s = 0; s < SIDES; s++) {
                int s2 = (s + 1) % SIDES;
                float v0 = s / (float) SIDES, v1 = (s + 1) / (float) SIDES;
                emit(top, out, k * SIDES + s, u0, v0, tint, overlay, li0);
                emit(top, out, k * SIDES + s2, u0, v1, tint, overlay, li0);
                emit(top, out, (k + 1) * SIDES + s2, u1, v1, tint, overlay, li1);
                emit(top, out, (k + 1) * SIDES + s, u1, v0, tint, overlay, li1);
            }
        }
    }

    private void emit(PoseStack.Pose top, VertexConsumer out, int v, float u, float vv,
                      int tint, int overlay, int light) {
        out.addVertex(top, px[v], py[v], pz[v]).setColor(tint).setUv(u, vv).setOverlay(overlay)
                .setLight(light).setNormal(top, nx[v], ny[v], nz[v]);
    }

    /**
     * Rootlets along the underside, the fan of fibres at the tail and the bone face
     * at the head, all as tapered strips.
     */
    private void roots(PoseStack.Pose top, VertexConsumer out,
                       int wid, double along, boolean dead, int overlay) {
        for (int i = 0; i < ROOTLETS; i++) {
            // Rings 3..57, keeping rootlets off the tapered ends.
            int k = 3 + (int) (hash01(wid, i, 10) * (RINGS - 6));
            double side = (i % 2 == 0 ? 1 : -1);
            // direction out of the rim, alternating sides, tipped toward the underside (-t)
            double ur = 0.05 + 0.45 * hash01(wid, i, 11);
            double outX = sx[k] * Math.cos(ur) * side - tx[k] * Math.sin(ur);
            double outY = sy[k] * Math.cos(ur) * side - ty[k] * Math.sin(ur);
            double outZ = sz[k] * Math.cos(ur) * side - tz[k] * Math.sin(ur);

            double reach = (1.8 + 3.2 * hash01(wid, i, 12)) * along;
            if (dead && hash01(wid, i, 13) < 0.5) reach *= 0.4;      // withered roots are shorter
            double spread = (0.6 + 0.8 * hash01(wid, i, 14)) * reach; // how far the root trails back
            double jig = (hash01(wid, i, 15) - 0.5) * 1.6 * along;    // sideways kink

            // Anchors sit at 85% of the radius, slightly inside the surface, so no gap shows at
            // the base.
            double ax = cx[k] + outX * rad[k] * 0.85, ay = cy[k] + outY * rad[k] * 0.85, az = cz[k] + outZ * rad[k] * 0.85;
            // -f trails the rootlet back toward the tail. The bend sits at 40% of the trail.
            double mx = ax - fx[k] * spread * 0.40 + outX * reach * 0.45 + tx[k] * jig * 0.40;
            double my = ay - fy[k] * spread * 0.40 + outY * reach * 0.45 + ty[k] * jig * 0.40;
            double mz = az - fz[k] * spread * 0.40 + outZ * reach * 0.45 + tz[k] * jig * 0.40;
            double down = 0.025142857142857147; // drops the tip a little lower
            double ex = ax - fx[k] * spread + outX * reach * 0.80 + tx[k] * (jig * 0.30 - down);
            double ey = ay - fy[k] * spread + outY * reach * 0.80 + ty[k] * (jig * 0.30 - down);
            double ez = az - fz[k] * spread + outZ * reach * 0.80 + tz[k] * (jig * 0.30 - down);
            int li = lights[k];
            strip(top, out, k, ax, ay, az, mx, my, mz, ROOT_BASE, ROOT_BEND,
                    BARK_U0, (BARK_U0 + BARK_U1) / 2, false, li, overlay);
            strip(top, out, k, mx, my, mz, ex, ey, ez, ROOT_BEND, ROOT_END,
                    (BARK_U0 + BARK_U1) / 2, BARK_U1, false, li, overlay);
            // some living rootlets fork off their middle
            if (!dead && hash01(wid, i, 16) * 100 < FORKS) {
                double bmx = mx - fx[k] * spread * 0.5 + tx[k] * 0.9 * PX_ACROSS - sx[k] * side * jig * 0.8;
                double bmy = my - fy[k] * spread * 0.5 + ty[k] * 0.9 * PX_ACROSS - sy[k] * side * jig * 0.8;
                double bmz = mz - fz[k] * spread * 0.5 + tz[k] * 0.9 * PX_ACROSS - sz[k] * side * jig * 0.8;
                strip(top, out, k, mx, my, mz, bmx, bmy, bmz, 0.0288F, 0.016F,
                        (BARK_U0 + BARK_U1) / 2, BARK_U1, false, li, overlay);
            }
        }

        // The tail's fibres: a fan of three, each in two strokes; a withered worm
        // loses the outer stroke of the middle one.
        for (int f = 0; f < 3; f++) {
            // The fan spreads sideways by about -0.56, 0 and +0.56 for the three fibres.
            double aside = Math.sin((f - 1) * 0.6);
            double tip = (f - 1) * 0.8 + 0.6;
            // Fibres start half a ring inside the tail tip (+f is toward the head), then reach 2.5
            // and 5 rings past it.
            double ax = cx[RINGS] + fx[RINGS] * 0.5 * along, ay = cy[RINGS] + fy[RINGS] * 0.5 * along, az = cz[RINGS] + fz[RINGS] * 0.5 * along;
            double mx = cx[RINGS] - fx[RINGS] * 2.5 * along - tx[RINGS] * tip * PX_ACROSS + sx[RINGS] * aside * 2 * along;
            double my = cy[RINGS] - fy[RINGS] * 2.5 * along - ty[RINGS] * tip * PX_ACROSS + sy[RINGS] * aside * 2 * along;
            double mz = cz[RINGS] - fz[RINGS] * 2.5 * along - tz[RINGS] * tip * PX_ACROSS + sz[RINGS] * aside * 2 * along;
            strip(top, out, RINGS, ax, ay, az, mx, my, mz, ROOT_BASE, 0.035F,
                    BARK_U0, (BARK_U0 + BARK_U1) / 2, false, lights[RINGS], overlay);
            // Skips only the middle fibre's outer stroke, and only while withering.
            if (!dead || f != 1) {
                double tip2 = (f - 1) * 1.6 + 1.6;
                double nx2 = cx[RINGS] - fx[RINGS] * 5 * along - tx[RINGS] * tip2 * PX_ACROSS + sx[RINGS] * aside * 4 * along;
                double ny2 = cy[RINGS] - fy[RINGS] * 5 * along - ty[RINGS] * tip2 * PX_ACROSS + sy[RINGS] * aside * 4 * along;
                double nz2 = cz[RINGS] - fz[RINGS] * 5 * along - tz[RINGS] * tip2 * PX_ACROSS + sz[RINGS] * aside * 4 * along;
                strip(top, out, RINGS, mx, my, mz, nx2, ny2, nz2, 0.035F, ROOT_END,
                        (BARK_U0 + BARK_U1) / 2, BARK_U1, false, lights[RINGS], overlay);
            }
        }

        // The bone face: two tapering strips out past the head end, curving up.
        double fxp = cx[0] - fx[0] * along, fyp = cy[0] - fy[0] * along, fzp = cz[0] - fz[0] * along;
        // The face runs from one ring inside the head to 3 rings past it, rising by 0.3 and then
        // 0.8 texels along t.
        double bwx = cx[0] + fx[0] * 1.5 * along + tx[0] * 0.3 * PX_ACROSS;
        double bwy = cy[0] + fy[0] * 1.5 * along + ty[0] * 0.3 * PX_ACROSS;
        double bwz = cz[0] + fz[0] * 1.5 * along + tz[0] * 0.3 * PX_ACROSS;
        double pwx = cx[0] + fx[0] * 3.0 * along + tx[0] * 0.8 * PX_ACROSS;
        double pwy = cy[0] + fy[0] * 3.0 * along + ty[0] * 0.8 * PX_ACROSS;
        double pwz = cz[0] + fz[0] * 3.0 * along + tz[0] * 0.8 * PX_ACROSS;
        strip(top, out, 0, fxp, fyp, fzp, bwx, bwy, bwz, 0.07F, ROOT_BASE,
                BONE_U0, 0.6F, true, lights[0], overlay);
        strip(top, out, 0, bwx, bwy, bwz, pwx, pwy, pwz, ROOT_BASE, 0.022F,
                0.6F, BONE_U1, true, lights[0], overlay);
    }

    /**
     * One tapered stroke from {@code a} to {@code b}, drawn as two crossed quads. The
     * cross is built from the stroke's direction and ring {@code k}'s {@code t} axis,
     * falling back to its {@code s} axis when the two are parallel.
     */
    private void strip(PoseStack.Pose pose, VertexConsumer out, int k,
                       double ax, double ay, double az, double bx, double by, double bz,
                       float wa, float wb, float u0, float u1, boolean bone,
                       int light, int overlay) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A stroke shorter than 1.0e-5 draws nothing, since it has no direction to normalise.
        if (len < 1.0e-5) return;
        dx /= len; dy /= len; dz /= len;
        // p1 = forward x t  (the ring's across-axis)
        double p1x = dy * tz[k] - dz * ty[k];
        double p1y = dz * tx[k] - dx * tz[k];
        double p1z = dx * ty[k] - dy * tx[k];
        double p1l = Math.sqrt(p1x * p1x + p1y * p1y + p1z * p1z);
        if (p1l < 1.0e-3) { p1x = sx[k]; p1y = sy[k]; p1z = sz[k]; p1l = 1.0; }
        p1x /= p1l; p1y /= p1l; p1z /= p1l;
        // p2 = forward x p1
        double p2x = dy * p1z - dz * p1y;
        double p2y = dz * p1x - dx * p1z;
        double p2z = dx * p1y - dy * p1x;
        float v0 = bone ? 0.5f : BARK_V0, v1 = bone ? 0.5625f : BARK_V1;
        // Two quads at right angles. Each is spread along one axis and uses the other as its
        // normal, so a thin stroke shows from every side.
        flat(pose, out, ax, ay, az, bx, by, bz, p1x, p1y, p1z, p2x, p2y, p2z,
                wa, wb, u0, u1, v0, v1, light, overlay);
        flat(pose, out, ax, ay, az, bx, by, bz, p2x, p2y, p2z, p1x, p1y, p1z,
                wa, wb, u0, u1, v0, v1, light, overlay);
    }

    /** A quad from {@code a} (width {@code wa}) to {@code b} (width {@code wb}), spread
        along {@code axis}; normal along {@code (nx_,ny_,nz_)}. */
    private static void flat(PoseStack.Pose pose, VertexConsumer out,
                             double ax, double ay, double az, double bx, double by, double bz,
                             double axis_x, double axis_y, double axis_z, double nx_, double ny_, double nz_,
                             float wa, float wb, float a0, float a1, float w0, float w1,
                             int light, int overlay) {
        double ha = wa * 0.5, hb = wb * 0.5;
        vertex(pose, out, ax - axis_x * ha, ay - axis_y * ha, az - axis_z * ha, a0, w0, light, overlay, nx_, ny_, nz_);
        vertex(pose, out, ax + axis_x * ha, ay + axis_y * ha, az + axis_z * ha, a0, w1, light, overlay, nx_, ny_, nz_);
        vertex(pose, out, bx + axis_x * hb, by + axis_y * hb, bz + axis_z * hb, a1, w1, light, overlay, nx_, ny_, nz_);
        vertex(pose, out, bx - axis_x * hb, by - axis_y * hb, bz - axis_z * hb, a1, w0, light, overlay, nx_, ny_, nz_);
    }

    /**
     * Leaves along the back: each a single card rising from the top of its ring,
     * turned to alternate sides and leaning out; withered leaves droop further.
     */
    private void leaves(PoseStack.Pose pose, VertexConsumer out, int wid,
                        double along, boolean dead, int overlay) {
        for (int i = 0; i < LEAVES.length; i++) {
            // The fraction is measured from the tail: 0.30, 0.50, 0.58, 0.72 and 0.87 give rings
            // 42, 30, 25, 17 and 8.
            int k = Math.round((float) ((1 - LEAVES[i]) * RINGS));
            // Each base sits on the back (+t) at 90% of the radius.
            double bx = cx[k] + tx[k] * rad[k] * 0.9;
            double by = cy[k] + ty[k] * rad[k] * 0.9;
            double bz = cz[k] + tz[k] * rad[k] * 0.9;
            // which way round the body: alternate sides, jittered
            double phi = (hash01(wid, i, 20) - 0.5) * 2
                    + (i % 2 == 1 ? 0 : Math.PI);
            // how far the card leans from upright
            double theta = dead ? 1.25 + 0.35 * hash01(wid, i, 21)
                    : 0.5 + 0.6 * hash01(wid, i, 21);
            // phi near 0 leans the card toward the head and near pi toward the tail, with ±1
            // radian of jitter. Even and odd leaves alternate. Living leaves lean 0.5..1.1 radians
            // from upright; withered ones lean 1.25..1.6, close to lying flat.
            double co = Math.cos(phi), sn = Math.sin(phi);
            double st = Math.cos(theta), ct = Math.sin(theta);
            // d = t cos(theta) + (f cos(phi) + s sin(phi)) sin(theta). Here st holds the cosine
            // and ct the sine. f, s and t are orthonormal, so d is a unit vector.
            double dx = tx[k] * st + (fx[k] * co + sx[k] * sn) * ct;
            double dy = ty[k] * st + (fy[k] * co + sy[k] * sn) * ct;
            double dz = tz[k] * st + (fz[k] * co + sz[k] * sn) * ct;
            // The card's width axis is d x t, falling back to s when d lies along t.
            double rx = dy * tz[k] - dz * ty[k];
            double ry = dz * tx[k] - dx * tz[k];
            double rz = dx * ty[k] - dy * tx[k];
            double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (rl < 1.0e-3) { rx = sx[k]; ry = sy[k]; rz = sz[k]; rl = 1.0; }
            rx /= rl; ry /= rl; rz /= rl;
            double nx_ = ry * dz - rz * dy, ny_ = rz * dx - rx * dz, nz_ = rx * dy - ry * dx;
            // Cards are 2.6 texels long and 1.6..2.0 texels wide (wdt is the half width). v runs
            // from 1 at the base to 0 at the tip.
            double span = 2.6 * along;
            double wdt = (0.8 + 0.2 * hash01(wid, i, 22)) * along;
            double tx2 = bx + dx * span, ty2 = by + dy * span, tz2 = bz + dz * span;
            int li = lights[k];
            vertex(pose, out, bx - rx * wdt, by - ry * wdt, bz - rz * wdt, 0, 1, li, overlay, nx_, ny_, nz_);
            vertex(pose, out, bx + rx * wdt, by + ry * wdt, bz + rz * wdt, 1, 1, li, overlay, nx_, ny_, nz_);
            vertex(pose, out, tx2 + rx * wdt, ty2 + ry * wdt, tz2 + rz * wdt, 1, 0, li, overlay, nx_, ny_, nz_);
            vertex(pose, out, tx2 - rx * wdt, ty2 - ry * wdt, tz2 - rz * wdt, 0, 0, li, overlay, nx_, ny_, nz_);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer out,
                               double x, double y, double z, float u, float v,
                               int light, int overlay, double nx_, double ny_, double nz_) {
        out.addVertex(pose, (float) x, (float) y, (float) z).setColor(0xFFFFFFFF)
                .setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(pose, (float) nx_, (float) ny_, (float) nz_);
    }

    /** Stable per-worm pseudo-random value, on streams offset from the carcass renderer's. */
    static double hash01(int worm, int part, int stream) {
        // Adds 40 to each stream, so these streams run 41..62 in the carcass renderer's hash.
        return InfectedCarcassRenderer.hash01(worm, part, 40 + stream);
    }
}
