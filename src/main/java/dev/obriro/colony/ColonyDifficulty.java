/*
 * Turns the configured difficulty Setting and the number of non-spectator players into multipliers
 * for colony timings, heart health, thrall limits and anger thresholds. players() returns a cached
 * count that is refreshed from the running server at most once every LOOK_TICKS ticks, and only
 * when called on that server's thread. A positive testsPlayers overrides the cached count.
 * playerScale grows linearly from a configured base by a per-player step, up to a configured
 * player cap. Each helper multiplies a base value by one Setting factor and, for counts, by that
 * scale.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreHeartEntity;

import java.lang.ref.WeakReference;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Scales colony numbers by the difficulty setting and the number of players. */
public final class ColonyDifficulty {
    /**
     * Each constant carries six multipliers, and each helper below reads one of them; NORMAL is
     * all 1.0, so it leaves base values unchanged.
     */
    public enum Setting {
        EASY(0.6, 1.5, 2.0, 2.0, 0.75, 0.5),
        NORMAL(1.0, 1.0, 1.0, 1.0, 1.0, 1.0),
        HARD(1.5, 0.75, 0.75, 0.5, 1.25, 1.5);

        public final double heart;
        public final double revival;
        public final double smother;
        public final double anger;
        public final double digestion;
        public final double thralls;

        Setting(double heart, double revival, double smother, double anger, double digestion,
                double thralls) {
            this.heart = heart;
            this.revival = revival;
            this.smother = smother;
            this.anger = anger;
            this.digestion = digestion;
            this.thralls = thralls;
        }
    }

    private static final ResourceLocation HEART_SCALE_ID =
            ObriRoMod.id("difficulty_health");

    /** Tests can force the player count without starting a server. */
    public static volatile int testsPlayers;

    /**
     * Starts at 1 and is only ever replaced by a positive count, so the scale never sees zero
     * players.
     */
    private static volatile int lastCount = 1;
    private static volatile int lastLook = Integer.MIN_VALUE;
    /**
     * The cached server is compared by identity; a different server resets the count to 1 before
     * the next look.
     */
    private static volatile WeakReference<MinecraftServer> lastServer = new WeakReference<>(null);

    public static final int LOOK_TICKS = 200;

    private ColonyDifficulty() {
    }

    public static Setting setting() {
        return ColonyConfig.difficulty();
    }

    public static double scaleBase() {
        return ColonyConfig.get(ColonyConfig.PLAYERS_SCALE_BASE);
    }

    public static double scalePerPlayer() {
        return ColonyConfig.get(ColonyConfig.PLAYERS_SCALE_PER_PLAYER);
    }

    public static int scaleMaxPlayers() {
        return Math.max(1, ColonyConfig.get(ColonyConfig.PLAYERS_SCALE_MAX_PLAYERS));
    }

    public static double playerScale(int players) {
        int active = Mth.clamp(players, 1, scaleMaxPlayers());
        double scale = scaleBase() + scalePerPlayer() * (active - 1);
        // The result is rounded to six decimals and floored at 0.05. For example, with base 1.0,
        // step 0.5, cap 4 and 6 players: active is 4, so the scale is 1.0 + 0.5 * 3 = 2.5.
        return Math.max(0.05, Math.round(scale * 1e6) / 1e6);
    }

    public static double playerScale() {
        return playerScale(players());
    }

    public static int players() {
        int force = testsPlayers;
        if (force > 0) return force;
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s != null && s.isSameThread()) look(s);
        return lastCount;
    }

    private static void look(MinecraftServer s) {
        int now = s.getTickCount();
        boolean sameServer = lastServer.get() == s;
        // Skips the recount inside the window. A tick count below lastLook, as after a counter
        // reset, forces a fresh look.
        if (sameServer && now >= lastLook && now - lastLook < LOOK_TICKS) return;
        if (!sameServer) {
            lastServer = new WeakReference<>(s);
            lastCount = 1;
        }
        lastLook = now;
        int counted = 0;
        for (ServerPlayer p : s.getPlayerList().getPlayers())
            if (!p.isSpectator()) counted++;
        // An empty server, or one with only spectators, keeps the previous count.
        if (counted > 0) lastCount = counted;
    }

    public static double heartScale() {
        return setting().heart * playerScale();
    }

    public static long revivalTicks(long base) {
        // Rounds to the nearest tick, so a base of 100 on EASY gives 150.
        return Math.round(base * setting().revival);
    }

    public static long smotherTicks(long base) {
        return Math.round(base * setting().smother);
    }

    public static long digestion(long base) {
        return Math.round(base * setting().digestion);
    }

    public static int thrallsAlive(int base) {
        return cap(base, setting().thralls * playerScale());
    }

    public static int forPlayers(int base) {
        return cap(base, playerScale());
    }

    public static int angerAt(int perPlayer) {
        if (perPlayer <= 0) return perPlayer;
        // More players lower the threshold. For example, 10 per player on HARD (0.5) with scale
        // 2.0 gives round(2.5) = 3. A positive input never falls below 1, and zero or a negative
        // value is returned unchanged.
        return (int) Math.max(1, Math.round(perPlayer * setting().anger / playerScale()));
    }

    /** Scales a positive setting without letting it drop below 1. */
    private static int cap(int base, double factor) {
        if (base <= 0) return base;
        return (int) Math.max(1, Math.round(base * factor));
    }

    /** Applies the difficulty and current player count to the heart's health. */
    public static void scaleHeart(CoreHeartEntity heart) {
        // ADD_MULTIPLIED_TOTAL with scale - 1 multiplies final health by the scale: EASY for one
        // player gives -0.4, so the heart keeps 60% of its health.
        heart.healthModifier(HEART_SCALE_ID, heartScale() - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static String statusNote() {
        int players = players();
        Setting mode = setting();
        String prefix = mode == Setting.NORMAL ? ""
                : "difficulty " + mode.name() + ", ";
        return prefix + "scaled for " + players + (players == 1 ? " player" : " players")
                + " (x" + factor(playerScale(players)) + ")";
    }

    static String factor(double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        // Trims exactly one trailing zero: 1.50 becomes "1.5" and 2.00 becomes "2.0", while 1.25
        // stays as it is.
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }
}
