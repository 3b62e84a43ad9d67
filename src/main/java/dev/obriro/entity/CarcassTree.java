package dev.obriro.entity;

/**
 * Pure measurement of the carcass tree: a trunk with a bulge fitted from the body's
 * measured size, plus the growth scale applied as the carcass develops.
 *
 * Maths only (no Bukkit), so the numbers live in one place.
 */
public record CarcassTree(
        float height,        // tree height
        float trunk,         // trunk width
        float bulgeWidth,    // bulge width
        float bulgeHeight,   // bulge height
        float bulgeBottom,   // height of the bulge's bottom above the ground
        float shrink) {      // scale applied to the body to fit the bulge

    /** Trunk width as a share of tree height. */
    public static final float TRUNK_SHARE = 0.11f;
    /** Largest bulge height as a share of tree height. */
    public static final float BULGE_ROOM = 0.55f;
    /** Largest bulge width as a share of tree height. */
    public static final float BULGE_WIDEST = 0.70f;
    /** Least bulge width, in trunk widths. */
    public static final float BULGE_LEAST_WIDTH = 2.2f;
    /** Least bulge height, in trunk widths. */
    public static final float BULGE_LEAST_HEIGHT = 1.2f;
    /** The bulge is centred at this fraction of tree height. */
    public static final float BULGE_MIDDLE = 0.47f;
    /** Crown above the tree height, as a fraction of tree height. */
    public static final float CROWN = 0.15f;
    /** Crown spread as a fraction of tree height. */
    public static final float CROWN_WIDE = 0.60f;
    /** Lowest bulge bottom as a fraction of tree height. */
    public static final float FOOT = 0.12f;
    /** Root spread as a fraction of tree height. */
    public static final float ROOTS = 0.55f;
    /** Development at which the tree reaches full size. */
    public static final float REVEAL = 0.8f;

    /** Growth scale of the youngest tree. */
    public static final float STUMP = 0.3f;
    /** A body longer than this many times its height is stood on end. */
    public static final float ON_END_OVER = 1.2f;
    /** Body pitch for a body stood on end. */
    public static final float ON_END_PITCH = -90f;

    /**
     * Fits the tree to the body's measured size. The trunk is a share of the tree height;
     * the body is scaled down (never up) so the bulge stays within {@link #BULGE_ROOM}
     * and {@link #BULGE_WIDEST} of the tree height.
     */
    public static CarcassTree of(float bodyWidth, float bodyHeight, float height) {
        float trunk = height * TRUNK_SHARE;
        // Capped at 1 so the body is only ever shrunk, never enlarged. For example, height 10 with
        // a 4-wide, 8-high body gives min(5.5/8, 7/4) = 0.6875.
        float shrink = Math.min(1f, Math.min(height * BULGE_ROOM / bodyHeight,
                height * BULGE_WIDEST / bodyWidth));
        // The floor is in trunk widths, so a small body still gets a bulge clearly wider than the
        // trunk. Height 10 gives at least 2.42.
        float bulgeWidth = Math.max(bodyWidth * shrink, trunk * BULGE_LEAST_WIDTH);
        float bulgeHeight = Math.max(bodyHeight * shrink, trunk * BULGE_LEAST_HEIGHT);
        // Centres the bulge at BULGE_MIDDLE but never lets its bottom drop below FOOT. For
        // example, height 10 with bulge height 5.5 gives max(1.2, 4.7 − 2.75) = 1.95.
        float bulgeBottom = Math.max(height * FOOT, height * BULGE_MIDDLE - bulgeHeight / 2f);
        return new CarcassTree(height, trunk, bulgeWidth, bulgeHeight, bulgeBottom, shrink);
    }

    /** The widest cross-section, the trunk included. */
    public float boxWidth() {
        return Math.max(bulgeWidth, trunk);
    }

    /** Where the bulge stops. */
    public float bulgeTop() {
        return bulgeBottom + bulgeHeight;
    }

    /**
     * The furthest the grown tree reaches sideways: the larger of the root and crown
     * spreads, plus half the box width.
     */
    public float reach() {
        return height * Math.max(ROOTS, CROWN_WIDE) + boxWidth() / 2f;
    }

    /** Model units from the ground to the top of the crown. */
    public float top() {
        return height * (1f + CROWN);
    }

    /** Body pitch: a body much longer than it is high is stood on end. */
    public static float bodyPitch(float length, float height) {
        // The comparison is strict, so a length of exactly 1.2 times the height stays level.
        return length > height * ON_END_OVER ? ON_END_PITCH : 0f;
    }

    /**
     * Growth scale from the development fraction: smoothstep from {@link #STUMP} up to
     * full size, reached at {@link #REVEAL}.
     */
    public static float grown(float developed) {
        // Clamped so development past REVEAL stays at full size and negative development stays at
        // STUMP.
        float t = Math.max(0f, Math.min(1f, developed / REVEAL));
        // Smoothstep eases growth in and out. For example, t = 0.5 gives 0.3 + 0.7 × 0.5 = 0.65.
        return STUMP + (1f - STUMP) * t * t * (3f - 2f * t);
    }
}
