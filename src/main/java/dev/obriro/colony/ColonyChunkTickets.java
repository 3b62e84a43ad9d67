package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks, per Core, the chunks its creatures keep ticking outside the Core's own square, within a
 * configured cap.
 */
public final class ColonyChunkTickets {
    /** How often a granted member asks again for its chunk to keep ticking, in ticks. */
    public static final int REFRESH_TICKS = 100;

    /**
     * Twenty ticks: FORGET_TICKS is twice this and STALE_TICKS three times this.
     */
    public static final int LOOK_TICKS = 20;

    /** How long a member may go unseen before a look drops it. */
    static final int FORGET_TICKS = 40;

    /** How long after the last look the colony still takes notes from its members. */
    static final int STALE_TICKS = 60;

    /** The chunks one member holds: the 3x3 around it. */
    private static final int AREA = 9;

    /** Whether the colony's creatures keep chunks ticking at all. */
    public static boolean on() {
        return ColonyConfig.get(ColonyConfig.CORE_ENTITIES_LOAD_CHUNKS);
    }

    /** How many extra chunks the colony may keep, on top of its {@link CoreChunkResidency} square. */
    public static int cap() {
        return ColonyConfig.get(ColonyConfig.CORE_ENTITY_CHUNK_CAP);
    }

    /** Each Core's colony as of its last look. Memory only. */
    private static final Map<UUID, Colony> COLONIES = new HashMap<>();

    private ColonyChunkTickets() {}

    /** One creature of a colony, as last seen. */
    private static final class Member {
        /** The chunk it was last seen in. */
        long chunk = Long.MIN_VALUE;
        /**
         * Game time of the last keepAt for this member; look drops the member once now - seenAt
         * passes FORGET_TICKS.
         */
        long seenAt;
        /** Far in the past, without overflowing {@code now - askedAt}. */
        long askedAt = Long.MIN_VALUE / 2;
        /**
         * True while the member counts against the cap. keepAt only ever sets it; look redraws it
         * for every member.
         */
        boolean granted;
    }

    private static final class Colony {
        final Map<UUID, Member> members = new HashMap<>();
        ResourceKey<Level> dimension;
        /**
         * Set on every look. keepAt only finds colonies that look created, so it never sees these
         * defaults.
         */
        ChunkPos core = ChunkPos.ZERO;
        int radius = 4;
        /** Far in the past, without overflowing {@code now - lookedAt}. */
        long lookedAt = Long.MIN_VALUE / 2;
        /**
         * Chunks outside the square counted against the cap: after a look, the pick's exact count
         * of distinct chunks; after that, plus a whole AREA for each grant keepAt makes.
         */
        int extra;
        /** How many chunks outside the square its members would hold with no cap. */
        int wanted;
        /** Members that want chunks outside the square but were left without by the cap. */
        int without;
        /** The name of the player the pick leaned toward, for the readout to name it. */
        @Nullable
        String toward;
        /**
         * Grows on every request to keep a chunk ticking and is never reset, not even by a
         * switched-off look.
         */
        int asks;
    }

    /** Forgets every colony. */
    public static void clear() {
        COLONIES.clear();
    }

    /** Forgets one Core's set of chunks. */
    public static void forget(UUID coreId) {
        COLONIES.remove(coreId);
    }

    /** Notes where a living creature of the colony stands. */
    public static void keep(Entity entity, @Nullable UUID coreId) {
        // Dead entities and entities outside a server level are ignored. A null core id means the
        // creature belongs to no Core.
        if (coreId == null || !(entity.level() instanceof ServerLevel level) || !entity.isAlive()) {
            return;
        }
        keepAt(level, coreId, entity.getUUID(), entity.blockPosition());
    }

    /**
     * The same, at a position rather than an entity.
     *
     * <p>Only taken while the colony was looked at in this dimension within {@link #STALE_TICKS}. A member
     * that moves to a chunk whose 3x3 reaches outside the square is granted its chunks if the cap still
     * allows; a granted member asks again for its chunk when it moves or every {@link #REFRESH_TICKS}.
     */
    public static void keepAt(ServerLevel level, @Nullable UUID coreId, UUID entity, BlockPos at) {
        if (coreId == null) {
            return;
        }
        Colony colony = COLONIES.get(coreId);
        if (colony == null) {
            return;
        }
        long now = level.getGameTime();
        // Notes are taken only while looks keep coming in the same dimension. A Core not looked at
        // for STALE_TICKS stops granting.
        if (colony.dimension != level.dimension() || now - colony.lookedAt > STALE_TICKS) {
            return;
        }

        // Shifting by 4 floors, so block x -17 lands in chunk -2, not -1.
        long chunk = ChunkPos.asLong(at.getX() >> 4, at.getZ() >> 4);
        Member member = colony.members.get(entity);
        if (member == null) {
            // A new member starts at chunk Long.MIN_VALUE, so its first note always counts as a
            // move.
            colony.members.put(entity, member = new Member());
        }
        member.seenAt = now;
        boolean moved = member.chunk != chunk;
        member.chunk = chunk;

        // Between looks a newly wanting member is granted a whole 3x3 against the cap.
        if (moved && !member.granted && on()
                && wants(colony.core, colony.radius, chunk)
                && colony.extra + AREA <= cap()) {
            // A whole AREA is charged even where the 3x3 overlaps the square or other members. The
            // next look replaces extra with the exact count.
            member.granted = true;
            colony.extra += AREA;
        }

        if (!member.granted) {
            return;
        }

        // Re-asks on every chunk change and otherwise every REFRESH_TICKS. A new grant always has
        // moved set, so it asks at once.
        if (moved || now - member.askedAt >= REFRESH_TICKS) {
            CoreChunkResidency.keepFlyerTicking(level, new ChunkPos(chunk));
            member.askedAt = now;
            colony.asks++;
        }
    }

    /**
     * Redraws which members hold chunks, in cone order toward the nearest player, and hands the kept
     * centres to the Core's {@link CoreChunkResidency}.
     */
    public static void look(CoreBlockEntity core, ServerLevel level) {
        long now = level.getGameTime();
        // A colony exists from its first look on; before that, keepAt ignores the Core.
        Colony colony = COLONIES.computeIfAbsent(core.coreId(), id -> new Colony());
        colony.dimension = level.dimension();
        colony.core = new ChunkPos(core.getBlockPos());
        colony.radius = CoreChunkResidency.radius();
        colony.lookedAt = now;
        // A member not seen for FORGET_TICKS is dropped.
        colony.members.values().removeIf(member -> now - member.seenAt > FORGET_TICKS);

        if (!on()) {
            // Switched off: nobody holds anything.
            for (Member member : colony.members.values()) {
                member.granted = false;
            }
            colony.wanted = colony.extra = colony.without = 0;
            colony.toward = null;
            CoreChunkResidency.get(level).holdCentres(core.coreId(), new LongOpenHashSet());
            return;
        }

        // Null when no living non-spectator player is in this level. The pick then orders centres
        // by distance from the Core.
        var who = nearestPlayer(level, core);
        // One centre per member; members sharing a chunk give duplicates, which pick counts once.
        List<net.minecraft.world.level.ChunkPos> centres = new ArrayList<>(colony.members.size());
        for (Member member : colony.members.values()) {
            centres.add(new net.minecraft.world.level.ChunkPos(member.chunk));
        }
        var pick = pick(colony.core, colony.radius, who == null ? null : who.chunkPosition(), centres, cap());

        int without = 0;
        for (Member member : colony.members.values()) {
            boolean kept = pick.kept().contains(member.chunk);
            // Only newly kept members ask at once. Members already granted keep the refresh timing
            // keepAt gives them.
            if (kept && !member.granted) {
                CoreChunkResidency.keepFlyerTicking(level, new ChunkPos(member.chunk));
                member.askedAt = now;
                colony.asks++;
            }
            member.granted = kept;
            // Only a member whose 3x3 reaches outside the square counts as left without. One
            // wholly inside needs nothing.
            if (!kept && wants(colony.core, colony.radius, member.chunk)) {
                without++;
            }
        }
        // Replaces the running estimate from keepAt with the pick's exact count.
        colony.extra = pick.extra();
        colony.wanted = pick.wanted();
        colony.without = without;
        colony.toward = who == null ? null : who.getGameProfile().getName();

        CoreChunkResidency.get(level).holdCentres(core.coreId(), pick.kept());
    }

    /**
     * The nearest living player that is not a spectator, or null if there is none.
     */
    @Nullable
    private static Player nearestPlayer(ServerLevel level, CoreBlockEntity core) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            // Measured to the centre of the Core's block. On a tie, the strict less-than keeps the
            // player met first.
            double sq = player.distanceToSqr(core.getBlockPos().getCenter());
            if (sq < bestSq) {
                bestSq = sq;
                best = player;
            }
        }
        return best;
    }

    /**
     * What the pick decided to keep.
     *
     * @param kept   the centres whose 3x3 is kept
     * @param extra  how many chunks outside the square are kept
     * @param wanted how many chunks outside the square all centres together would need
     * @param left   how many centres were turned away because the cap was reached
     */
    public record Pick(LongOpenHashSet kept, int extra, int wanted, int left) {}

    /**
     * Whether a chunk lies inside the Core's square.
     */
    static boolean inSquare(ChunkPos core, int radius, int cx, int cz) {
        // Chebyshev distance: radius 4 gives the 9x9 chunks around the Core's chunk.
        return Math.abs(cx - core.x) <= radius && Math.abs(cz - core.z) <= radius;
    }

    /**
     * Whether the 3x3 around a chunk reaches outside the square.
     */
    static boolean wants(ChunkPos core, int radius, long chunk) {
        int dist = Math.max(Math.abs(ChunkPos.getX(chunk) - core.x), Math.abs(ChunkPos.getZ(chunk) - core.z));
        // The 3x3 reaches out once the centre is on the square's edge ring or beyond. With radius
        // 4, dist 4 gives 5 > 4, which is true; dist 3 gives false.
        return dist + 1 > radius;
    }

    /**
     * Picks the centres to keep: the 3x3 around each, minus the square, counted against {@code cap}, in
     * {@link #coneScore} order, then by distance from the Core.
     */
    public static Pick pick(net.minecraft.world.level.ChunkPos core, int radius,
                            @Nullable net.minecraft.world.level.ChunkPos player,
                            Collection<net.minecraft.world.level.ChunkPos> outside, int cap) {
        LongOpenHashSet standing = new LongOpenHashSet();
        LongOpenHashSet wanted = new LongOpenHashSet();
        List<net.minecraft.world.level.ChunkPos> needy = new ArrayList<>();
        for (net.minecraft.world.level.ChunkPos out : outside) {
            // Two members in one chunk are priced once, and look then grants both.
            if (!standing.add(out.toLong())) {
                continue;
            }
            boolean asks = false;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!inSquare(core, radius, out.x + dx, out.z + dz)) {
                        wanted.add(ChunkPos.asLong(out.x + dx, out.z + dz));
                        asks = true;
                    }
                }
            }
            // A centre whose 3x3 lies wholly in the square is neither ranked nor ever kept.
            if (asks) {
                needy.add(out);
            }
        }

        // The last tie-break is the packed chunk key, so the order never depends on HashMap
        // iteration.
        needy.sort(Comparator.comparingDouble((net.minecraft.world.level.ChunkPos c) -> coneScore(core, player, c))
                .thenComparingDouble(c -> squared(c.x - core.x, c.z - core.z))
                .thenComparingLong(net.minecraft.world.level.ChunkPos::toLong));

        LongOpenHashSet kept = new LongOpenHashSet();
        LongOpenHashSet kept9 = new LongOpenHashSet();
        boolean full = false;
        int left = 0;
        for (net.minecraft.world.level.ChunkPos out : needy) {
            // Only chunks not yet held count. A centre beside a kept one, both fully outside,
            // costs 3 new chunks, not 9.
            int cost = 0;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!inSquare(core, radius, out.x + dx, out.z + dz)
                            && !kept9.contains(ChunkPos.asLong(out.x + dx, out.z + dz))) {
                        cost++;
                    }
                }
            }
            // Once one centre is turned away, every later one that needs new chunks is too; a centre
            // whose chunks are all kept already costs nothing and is kept.
            if (cost != 0 && (full || kept9.size() + cost > cap)) {
                full = true;
                left++;
                continue;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!inSquare(core, radius, out.x + dx, out.z + dz)) {
                        kept9.add(ChunkPos.asLong(out.x + dx, out.z + dz));
                    }
                }
            }
            kept.add(out.toLong());
        }
        // extra never exceeds cap, but wanted may. left counts centres, while look's without
        // counts members.
        return new Pick(kept, kept9.size(), wanted.size(), left);
    }

    /**
     * The order centres are picked in. With no player, by distance from the Core. Behind the Core, after
     * the player's distance plus the distance from the Core; past the player, the player's distance plus
     * the distance from the player; in between, by the distance off the line toward the player, weighted
     * more the closer it gets to the player.
     */
    public static double coneScore(net.minecraft.world.level.ChunkPos core, @Nullable net.minecraft.world.level.ChunkPos player,
                                   net.minecraft.world.level.ChunkPos of) {
        double dx = of.x - core.x, dz = of.z - core.z;
        if (player == null) {
            return Math.sqrt(squared(dx, dz));
        }
        double ax = player.x - core.x, az = player.z - core.z;
        double length = Math.sqrt(squared(ax, az));
        // A player in the Core's own chunk gives no direction, so plain distance is used.
        if (length < 1e-6) {
            return Math.sqrt(squared(dx, dz));
        }
        // along is the projection onto the Core-to-player line; perpendicular is the distance off
        // that line.
        double along = (dx * ax + dz * az) / length;
        double perpendicular = Math.abs(dx * az - dz * ax) / length;
        if (along < 0) {
            return length + Math.sqrt(squared(dx, dz));
        }
        if (along >= length) {
            return length + Math.sqrt(squared(of.x - player.x, of.z - player.z));
        }
        // Here 0 <= along < length, so the division is finite. With the player 10 chunks out, a
        // centre 2 off the line scores 4 at along 5 and 10 at along 8. Centres on the line score 0
        // and come first.
        return perpendicular * length / (length - along);
    }

    private static double squared(double x, double z) {
        return x * x + z * z;
    }

    /**
     * The chunk count as a player reads it: the square, plus what the units are holding.
     */
    public static String status(CoreBlockEntity core) {
        int r = CoreChunkResidency.radius();
        // Radius 4 gives 81.
        int square = (2 * r + 1) * (2 * r + 1);
        if (!on()) {
            return square + " (its creatures hold none: core_entities_load_chunks is off)";
        }
        Colony colony = COLONIES.get(core.coreId());
        int extra = colony == null ? 0 : colony.extra;
        // Reads like "81 + 18 of 64".
        String told = square + " + " + extra + " of " + cap();
        if (colony != null && colony.without > 0) {
            told += " (" + colony.without + " left without, "
                    + (colony.toward == null ? "the farthest from the Core" : "outside the cone toward " + colony.toward) + ")";
        }
        return told;
    }

    /**
     * How many chunks outside the square the colony's units hold.
     */
    public static int extra(UUID coreId) {
        Colony colony = COLONIES.get(coreId);
        return colony == null ? 0 : colony.extra;
    }

    /**
     * Whether the colony currently grants this creature its chunks.
     */
    public static boolean holds(UUID coreId, Entity entity) {
        return holds(coreId, entity.getUUID());
    }

    /** The same, by id. */
    public static boolean holds(UUID coreId, UUID entity) {
        Colony colony = COLONIES.get(coreId);
        Member member = colony == null ? null : colony.members.get(entity);
        return member != null && member.granted;
    }

    /**
     * Whether the colony knows this creature as one of its members.
     */
    public static boolean counted(UUID coreId, UUID entity) {
        Colony colony = COLONIES.get(coreId);
        return colony != null && colony.members.containsKey(entity);
    }

    /** How many of the colony's units currently hold chunks. */
    public static int holding(UUID coreId) {
        Colony colony = COLONIES.get(coreId);
        if (colony == null) {
            return 0;
        }
        int held = 0;
        for (Member member : colony.members.values()) {
            if (member.granted) {
                held++;
            }
        }
        return held;
    }

    /**
     * How many times the colony has asked for a chunk to keep ticking.
     */
    public static int asks(UUID coreId) {
        Colony colony = COLONIES.get(coreId);
        return colony == null ? 0 : colony.asks;
    }

    /**
     * Whether this Core was looked at in this dimension within the last {@link #STALE_TICKS}.
     */
    public static boolean running(ServerLevel level, UUID coreId) {
        Colony colony = COLONIES.get(coreId);
        return colony != null && colony.dimension == level.dimension()
                && level.getGameTime() - colony.lookedAt <= STALE_TICKS;
    }
}
