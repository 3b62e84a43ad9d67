package dev.obriro.colony;

/**
 * Player-facing names of the colony's units and trees.
 */
public final class ColonyNames {
    private ColonyNames() {
    }

    /** {@code n} followed by the name, in the plural unless {@code n} is 1. */
    public static String count(int n, String name) {
        // count(1, GARDENER) gives "1 Gardener". Zero and negatives take the plural: "0
        // Gardeners".
        return n + " " + (n == 1 ? name : plural(name));
    }

    /** The plural of a name: the name with an {@code s} appended. */
    public static String plural(String name) { return name + "s"; }

    // ==================== Unit names ====================
    public static final String GARDENER = "Gardener";
    /**
     * Shown to players, for example in the mending status line; the plural only appends an s.
     */
    public static final String BRUTE_GUARD = "Brute Guard";
    public static final String SCOUT_GUARD = "Scout Guard";
    public static final String SEEDPOD_LAUNCHER = "Seedpod Launcher";

    // ==================== Core block & variants ====================
    public static final String ASCENDED_TREE = "Ascended Tree";
    public static final String SUBCORE_TREE = "SubCore Tree";
    public static final String CORE_TREE = "Core Tree";

    public static final String GRAFTING_ROOT = "Grafting Root";
}
