package dev.obriro.colony;

import dev.obriro.config.ColonyConfig;
import dev.obriro.network.ColonyNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * <b>What standing in the miasma does to a player.</b>
 *
 * <p>After {@link ColonyConfig#MIASMA_NAUSEA_AFTER_SECONDS} inside the cloud a player gets nausea. When the
 * server allows the fog shift, players inside are told to pull their fog toward the configured near/far
 * distances; the shift changes only where the fog lies, never the harm.
 */
public final class ColonyMiasmaWarnings {

    private ColonyMiasmaWarnings() {}

    /** Seconds inside the cloud before the nausea sets in. */
    public static int nauseaAfterSeconds() { return ColonyConfig.get(ColonyConfig.MIASMA_NAUSEA_AFTER_SECONDS); }

    public static int nauseaTicks() { return ColonyConfig.ticks(ColonyConfig.MIASMA_NAUSEA_SECONDS); }

    public static int nauseaLevel() { return ColonyConfig.get(ColonyConfig.MIASMA_NAUSEA_LEVEL); }

    /** The server's fog-shift policy. */
    public static boolean shiftOn() { return ColonyConfig.get(ColonyConfig.MIASMA_SHIFT); }

    /** The far fog distance a fully shifted player's fog is pulled toward. */
    public static float fogFarBlocks() { return (float)ColonyConfig.get(ColonyConfig.MIASMA_FOG_FAR); }

    /** The near fog distance a fully shifted player's fog is pulled toward. */
    public static float fogNearBlocks() { return (float)ColonyConfig.get(ColonyConfig.MIASMA_FOG_NEAR); }

    /** The far fog distance at {@code shift} ∈ [0,1], between the vanilla value and the configured one. It only
     *  ever pulls the fog in, never pushes it farther than vanilla. */
    public static float fogFar(float shift, float vanillaFar) {
        // The shift is clamped to [0,1] first.
        float k = Math.max(0f, Math.min(1f, shift));
        // The min means a configured distance beyond vanilla leaves vanilla. Vanilla 192,
        // configured 24, shift 0.5 gives 192 + 0.5 × (24 − 192) = 108.
        return vanillaFar + k * (Math.min(vanillaFar, fogFarBlocks()) - vanillaFar);
    }

    /** The near-edge analogue of {@link #fogFar}. */
    public static float fogNear(float shift, float vanillaNear) {
        float k = Math.max(0f, Math.min(1f, shift));
        return vanillaNear + k * (Math.min(vanillaNear, fogNearBlocks()) - vanillaNear);
    }


    /** How many ticks after the last time inside a player still counts as inside. */
    static final long STALE_TICKS = 30L;
    /** Interval in ticks between fog-shift syncs. */
    public static final int SYNC_TICKS = 10;
    /** Seconds of the fog shift. */
    public static final float SHIFT_SECONDS = 3f;

    /**
     * Shared across all levels and keyed by player; entries go only through left.
     */
    private static final Map<UUID, Long> LAST_INSIDE = new HashMap<>();
    /** Last value {@link #sync} sent per player: a change-only mirror. */
    private static final Map<UUID, Float> SENT = new HashMap<>();

    public static void nausea(LivingEntity body, int seconds) {
        // Only players get the nausea, and only once they have been inside long enough.
        int cap = nauseaLevel();
        // A level of 0 or less turns the nausea off.
        if (!(body instanceof Player)) return;
        else if (cap <= 0 || seconds < nauseaAfterSeconds()) return;
        // The amplifier is zero-based, so level 1 becomes amplifier 0.
        body.addEffect(new MobEffectInstance(MobEffects.CONFUSION, nauseaTicks(),
                cap - 1, false, false, true));
    }

    // -------------------------------------------------------------------------------- the fog shift

    /** Note that {@code player} is inside a miasma cloud now, timestamped in game time. Read back by
     *  {@link #levelOf}. */
    public static synchronized void inside(ServerPlayer player, long gameTime) {
        LAST_INSIDE.put(player.getUUID(), gameTime);
    }

    /** The server's per-player truth: 1.0 while inside within {@link #STALE_TICKS} and the fog shift is on,
     *  else 0. {@link #sync} pushes it. */
    public static synchronized float levelOf(ServerPlayer player, long gameTime) {
        Long last = LAST_INSIDE.get(player.getUUID());
        // A stamp later than now counts as outside. Inside at tick 100 counts through tick 130.
        // With the shift off, every player reads 0.
        return shiftOn() && last != null && gameTime - last >= 0 && gameTime - last <= STALE_TICKS ? 1f : 0f;
    }

    /** Sends {@link #levelOf}'s value to every player of the level for whom it changed. */
    public static void sync(ServerLevel level) {
        long now = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            float target = levelOf(player, now);
            // The lock covers only the map check and update; the packet is sent outside it.
            synchronized (ColonyMiasmaWarnings.class) {
                Float sent = SENT.get(player.getUUID());
                // With nothing sent yet, a 0 is skipped, so players never inside get no packet.
                // Once sent, only a change is sent again.
                if (sent != null ? sent == target : target == 0f) continue;
                SENT.put(player.getUUID(), target);
            }
            ColonyNetwork.send(player, new ColonyNetwork.MiasmaShift(target));
        }
    }

    /** Forget a player entirely on disconnect. */
    public static synchronized void left(UUID player) {
        LAST_INSIDE.remove(player);
        SENT.remove(player);
    }
}
