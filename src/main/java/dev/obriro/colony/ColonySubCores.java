package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.SubCoreEggBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModSounds;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * The SubCores a Core owns: the Core makes an egg, a Worker carries it out to a spot in the band
 * around the Core, the egg cracks and the SubCore grows and stands. A standing SubCore grows a
 * root down and a cord toward the Core's central root, keeps a Brute and a Barge as guards, and
 * lets out its Mites once.
 */
public final class ColonySubCores {

    private static final int MOST_KEPT = 16;

    public static final double EGG_TOUGHNESS = 1.5;
    public static final double REVIVAL = 0.6666666666666666;
    public static final long UNIT_GRACE_TICKS = 2400L;

    /** One SubCore egg's cost, in tenths of a biomass unit. */
    public static long cost() { return ColonyConfig.tenths(ColonyConfig.SUBCORE_COST); }

    /** Most SubCores a Core keeps. */
    public static int max() { return ColonyConfig.get(ColonyConfig.SUBCORE_MAX); }

    /** Most SubCores this Core keeps — {@link #max()} plus the extra once Seeding has begun. */
    public static int max(CoreBlockEntity core) {
        // Seeding and every later phase add the extra slots.
        return max() + (core.phase().number() >= ColonyPhase.SEEDING.number()
                ? ColonyConfig.get(ColonyConfig.PHASE7_EXTRA_SUBCORES) : 0);
    }

    /**
     * sideOf indexes this array: 0 east, 1 west, 2 north, 3 south.
     */
    private static final Direction[] SIDES = {
            Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH
    };
    private static final ResourceLocation HEART_HEALTH_ID =
            ObriRoMod.id("sub_core_health");

    /** Default distance step between the points tried along a bearing. */
    public static final int RING_STEP = 16;

    /** Bearings tried around the Core when picking a spot. */
    public static final int BEARINGS = 16;

    /** A placed egg cracks open after this many ticks. */
    public static final int CRACK_TICKS = 600;
    /** Ticks per visible crack stage. */
    public static final int CRACK_STAGE_TICKS = 150;

    /** The carrier takes the egg once this close to the Core (blocks, squared). */
    static final double TAKE_REACH_SQR = 4.5 * 4.5;
    /** Close enough to the spot to set the egg down. */
    static final double PLACE_REACH = 2.5;
    /** Beyond this distance, the carrier aims at a point on the bearing, not the far spot itself. */
    static final int LEG = 24;
    /** No closer approach for this many ticks: the carrier is stuck. */
    static final long STUCK_TICKS = 60 * 20;
    /** No spot found: look again after this long. */
    static final long LOOK_AGAIN_TICKS = 60 * 20;
    /** After this long waiting, a Worker with a job may carry the egg too. */
    static final long WAIT_FOR_FREE_TICKS = 30 * 20;

    /** The near edge of the band around the Core where SubCores stand. */
    public static int minOut() { return ColonyConfig.get(ColonyConfig.EGG_MIN_DISTANCE); }
    /** The far edge of the band. */
    public static int maxOut() { return Math.max(minOut(), ColonyConfig.get(ColonyConfig.EGG_MAX_DISTANCE)); }
    /** The distance a new spot is picked closest to. */
    public static int preferredOut() { return ColonyConfig.get(ColonyConfig.EGG_PREFERRED_DISTANCE); }

    /** SubCore root depth, in layers. */
    public static int rootDepth() { return ColonyConfig.get(ColonyConfig.SUBCORE_ROOT_DEPTH); }
    /** Root radius at the top layer; it narrows toward {@link #rootDepth()}. */
    public static int rootTopRadius() { return ColonyConfig.get(ColonyConfig.SUBCORE_ROOT_TOP_RADIUS); }
    /** How far toward the Core the deepest root layer leans. */
    public static double rootLean() { return ColonyConfig.get(ColonyConfig.SUBCORE_ROOT_LEAN); }

    /** Radius of the cord's ball around each middle, from the configured cord width. */
    public static int cordRadius() { return Math.max(0, (ColonyConfig.get(ColonyConfig.CORD_WIDTH) - 1) / 2); }

    /** Squared radius bound used for the cord ball. */
    public static int cordRadiusSqr() { int cordRadius = cordRadius(); return cordRadius * cordRadius + cordRadius; }

    /** Root layer of the SubCore where the cord starts. */
    public static int cordFrom() { return (rootDepth() + 1) / 2; }

    /** Layer of the Core's central root where the cord aims. */
    public static int cordTo() { return ColonyTendrils.rootDepth() / 2; }

    private static volatile List<BlockPos> ball = List.of();
    private static volatile int ballRadius = -1;

    /** The {@link #cordRadius() cord ball} offsets (rebuilt only when the width config changes). */
    private static List<BlockPos> ball() {
        int r = cordRadius();
        if (r != ballRadius) {
            ArrayList<BlockPos> cells = new ArrayList<>();
            int sqr = r * r + r;
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // r² + r rounds the ball out. With width 3, r is 1 and the bound is 2,
                        // which gives 19 cells: the centre, 6 faces and 12 edges, but no corners.
                        if (dx * dx + dy * dy + dz * dz <= sqr) cells.add(new BlockPos(dx, dy, dz));
                    }
                }
            }
            ball = List.copyOf(cells);
            ballRadius = r;
        }
        return ball;
    }

    /** Where a SubCore is: a carried egg, a placed egg, growing, or standing. */
    public enum State { EGG, PLACED, GROWING, STOOD }

    /** One entry per Core-owned SubCore. */
    private static final class Entry {
        /**
         * After hatching, this is also the UUID of the SubCore entity.
         */
        final UUID id;
        int side;
        BlockPos pos;
        State state;
        /** The Worker carrying the egg (null = nobody assigned yet). */
        @Nullable UUID carrier;
        /** The carrier has picked the egg up at the Core. */
        boolean taken;
        /** The carrier's last known position. */
        @Nullable BlockPos carrierAt;
        /** How often a stuck carrier made the spot move. */
        int repicks;
        /** When the egg began waiting for a carrier, or -1. */
        long waitingSince = -1L;
        /** The carrier's closest approach to the spot, and when it last got closer. */
        double best = Double.MAX_VALUE;
        long bestAt;
        /** The way-station the carrier is walking to, and when it was picked. */
        @Nullable BlockPos aim;
        long aimAt;
        /** Ticks the placed egg has been cracking. */
        int crack;
        /** Root layers grown so far, and the cells they grew. */
        int root;
        int rootCells;
        /** The cord's middles as packed BlockPos longs. */
        final LongArrayList cord = new LongArrayList();
        /** Every cord middle tried so far. */
        final LongOpenHashSet cordSeen = new LongOpenHashSet();
        /** The cord reached the central root. */
        boolean cordJoined;
        /** The cord found no way to the central root. */
        boolean cordBlocked;
        /** Cord cells grown by eating ground, and by bridging. */
        int cordEaten;
        int cordBridged;
        /** Cached vein count and the key it was counted for. */
        int veins;
        long veinsFor = -1L;
        /** The Brute and Barge guarding this SubCore. */
        @Nullable UUID brute;
        @Nullable UUID barge;
        /** Guard slots filled once (bit 0 Brute, bit 1 Barge); later fills are paid for. */
        int given;
        /** Each guard's last known position. */
        final BlockPos[] seen = new BlockPos[2];
        /** Why each guard slot went empty (not saved). */
        final String[] lostHow = new String[2];
        /** Guard slots that already reported having no spot (not saved). */
        final boolean[] noSpot = new boolean[2];
        /** When each guard died (-1 = not dead), and whether the regrow wait was already logged. */
        final long[] diedAt = {-1L, -1L};
        final boolean[] waitSaid = new boolean[2];
        /** Mites were let out. */
        boolean mites;

        Entry(UUID id, int side, BlockPos pos, State state) {
            this.id = id;
            this.side = side;
            this.pos = pos;
            this.state = state;
        }
    }

    /**
     * Order is the order eggs were made or adopted. Loops over it decide which SubCore is handled
     * first.
     */
    private final List<Entry> entries = new ArrayList<>();
    private long lookAgainAt;
    /** Test overrides of the spot band (-1 = follow the config). */
    private int bandMin = -1;
    private int bandMax = -1;
    private int bandStep = RING_STEP;
    private int bandPreferred = -1;

    /** Crack sounds played so far. */
    private int crackSounds;
    /** When set, {@link #tick} grows no roots or cords. */
    private boolean rootsHeld;
    /** Test override for {@link #guardRegrowTicks()} (-1 = follow the config). */
    private long regrowWait = -1L;

    private int bandMin() { return bandMin >= 0 ? bandMin : minOut(); }
    private int bandMax() { return bandMax >= 0 ? bandMax : maxOut(); }
    private int bandPreferred() { return bandPreferred >= 0 ? bandPreferred : preferredOut(); }

    public void holdRootsForTests(boolean held) { rootsHeld = held; }

    public void guardRegrowForTests(long ticks) { regrowWait = ticks; }

    /** When set, {@link #plan} makes no eggs. */
    private boolean eggsHeld;
    public void holdEggsForTests(boolean held) { eggsHeld = held; }

    /** How many Mites a standing SubCore lets out. */
    public static int mites() { return ColonyConfig.get(ColonyConfig.MITE_COUNT); }

    @Nullable private AABB miteArea;

    public void miteAreaForTests(@Nullable AABB area) { miteArea = area; }

    @Nullable public AABB miteAreaForTests() { return miteArea; }

    public static final int PLAYERS_NEAREST = 12;
    /** A guard picks targets within this of its SubCore. */
    public static final int RANGE = 12;
    /** A guard without a target walks back when farther than this from its SubCore. */
    public static final int HOME = 5;
    /** A guard drops targets farther than this from its SubCore. */
    public static final int CHASE = 16;

    /** Persistent-data key of a guard's mark (its SubCore and that SubCore's spot). */
    public static final String GUARD = "core_colony_sub_core_guard";

    /** Spots of every SubCore past the carried-egg state. */
    public List<BlockPos> spots() {
        ArrayList<BlockPos> out = new ArrayList<>();
        // A carried egg's position is only where it is headed, so eggs are left out.
        for (Entry entry : entries) if (entry.state != State.EGG) out.add(entry.pos);
        return out;
    }
    /** Spots of every standing SubCore. */
    public List<BlockPos> standingSpots() {
        ArrayList<BlockPos> out = new ArrayList<>();
        for (Entry e : entries) if (e.state == State.STOOD) out.add(e.pos);
        return out;
    }

    /** Spots of the standing SubCores whose cord reached the central root. */
    public List<BlockPos> linkedSpots() {
        ArrayList<BlockPos> out = new ArrayList<>();
        for (Entry e : entries) if (e.state == State.STOOD && e.cordJoined) out.add(e.pos);
        return out;
    }

    /** Vein cells of every standing SubCore whose cord reached the central root. */
    public int linkedVeins(CoreBlockEntity core) {
        int joined = 0;
        for (Entry e : entries) {
            if (e.state == State.STOOD && e.cordJoined) joined += veins(core, e);
        }
        return joined;
    }

    /** The cells a SubCore's root and cord take up (cached until either grows). */
    private static int veins(CoreBlockEntity core, Entry entry) {
        // The cache key changes whenever the root gains a layer or the cord changes length.
        if (entry.veinsFor == entry.cord.size() * 1024L + entry.root) return entry.veins;
        LongOpenHashSet cells = new LongOpenHashSet();
        for (int layer = 1; layer <= entry.root; layer++) {
            for (BlockPos cell : rootLayer(core.getBlockPos(), entry.pos, layer)) cells.add(cell.asLong());
        }
        List<BlockPos> ball = ball();
        for (LongListIterator it = entry.cord.iterator(); it.hasNext(); ) {
            BlockPos middle = BlockPos.of(it.nextLong());
            for (BlockPos offset : ball) cells.add(middle.offset(offset).asLong());
        }
        entry.veins = cells.size();
        entry.veinsFor = entry.cord.size() * 1024L + entry.root;
        return entry.veins;
    }

    /** Mark every standing SubCore's cord joined. */
    public void joinCordsForTests(CoreBlockEntity core) {
        for (Entry e : entries) if (e.state == State.STOOD) e.cordJoined = true;
        core.setChanged();
    }

    /** Has this SubCore let out its Mites yet? */
    public boolean mitesOut(UUID subCore) { Entry e = entry(subCore); return e != null && e.mites; }

    /** A standing SubCore lets out its Mites, once. */
    private void releaseMites(CoreBlockEntity core, ServerLevel level, Entry e, CoreSubCoreEntity sub) {
        if (e.mites) return;
        int out = 0;
        for (int i = 0; i < mites(); i++) {
            CoreMiteEntity mite = CoreMiteEntity.make(level, core, sub, i);
            if (mite != null && level.addFreshEntity(mite)) out++;
        }
        e.mites = true;
        core.setChanged();
        level.playSound(null, sub.blockPosition(), SoundEvents.SHULKER_SHOOT, SoundSource.HOSTILE, 1.0F, 1.6F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, sub.getX(), sub.getY() + 1.5, sub.getZ(),
                12, 0.3, 0.2, 0.3, 0.02);
        ObriRoMod.LOGGER.info("Core at {}: its SubCore {} at {} lets out {} Mites",
                core.getBlockPos().toShortString(), CoreSubCoreEntity.SIDES[e.side], e.pos.toShortString(), out);
    }

    public static int coreMiteTicks() { return ColonyConfig.ticks(ColonyConfig.CORE_MITE_SECONDS); }

    private int coreMitesOut;
    public int coreMitesOut() { return coreMitesOut; }

    /** While spreading, the Core lets out one Mite of its own every {@link #coreMiteTicks()}. */
    private void coreMites(CoreBlockEntity core, ServerLevel level) {
        int every = coreMiteTicks();
        if (every <= 0 || core.phase() != ColonyPhase.SPREADING || core.colonyOver() || !core.hatched()) return;
        long in = core.ticksInPhase();
        // Fires at each whole multiple of the interval into the Spreading phase, never at tick 0
        // of it.
        if (in <= 0 || in % every != 0) return;
        BlockPos over = core.getBlockPos().above(10);
        // Ten blocks up when that is open air, else just above the Core.
        BlockPos at = level.hasChunkAt(over) && level.getBlockState(over).isAir()
                && level.getBlockState(over.above()).isAir() ? over : core.getBlockPos().above(2);
        CoreMiteEntity mite = CoreMiteEntity.fromCore(level, core, at);
        if (mite != null && level.addFreshEntity(mite)) {
            coreMitesOut++;
            level.playSound(null, at, SoundEvents.SHULKER_SHOOT, SoundSource.HOSTILE, 1.0F, 1.6F);
            ObriRoMod.LOGGER.info("Core at {}: lets out a Mite at {} (Phase 6: one every {} s)",
                    core.getBlockPos().toShortString(), at.toShortString(), every / 20);
        }
    }

    public int standing() {
        int n = 0;
        for (Entry e : entries) if (e.state == State.STOOD) n++;
        return n;
    }

    public int planted() {
        return entries.size();
    }

    /** Drops the SubCores at these spots: lost while the Core was dead (a rebuild leaves them off). */
    public void forgetLost(List<?> spots) {
        entries.removeIf(e -> spots.contains(e.pos));
    }

    /** Every SubCore this Core owns, in any state. */
    public List<UUID> ids() {
        return entries.stream().map(e -> e.id).toList();
    }

    /** Does this Core own that SubCore? */
    public boolean owns(UUID id) {
        return entry(id) != null;
    }

    public int crackSounds() { return crackSounds; }

    @Nullable
    private Entry entry(UUID id) {
        for (Entry e : entries) if (e.id.equals(id)) return e;
        return null;
    }

    /** Snapshot of one SubCore, for tests. */
    public record View(UUID id, State state, BlockPos spot, @Nullable UUID carrier, boolean taken,
            int crack, int root, int rootCells, List<BlockPos> cord, boolean cordJoined,
            boolean cordBlocked, int cordEaten, int cordBridged) {}

    public List<View> views() {
        ArrayList<View> out = new ArrayList<>();
        for (Entry e : entries) {
            ArrayList<BlockPos> cord = new ArrayList<>();
            for (LongListIterator it = e.cord.iterator(); it.hasNext(); ) cord.add(BlockPos.of(it.nextLong()));
            out.add(new View(e.id, e.state, e.pos, e.carrier, e.taken, e.crack, e.root, e.rootCells,
                    cord, e.cordJoined, e.cordBlocked, e.cordEaten, e.cordBridged));
        }
        return out;
    }

    /** Override the spot band. */
    public void bandForTests(int min, int max, int step, int preferred) {
        bandMin = min;
        bandMax = max;
        bandStep = step;
        bandPreferred = preferred;
    }

    /** Is this Worker carrying one of this Core's SubCore eggs? */
    public boolean carries(UUID unit) {
        return carriedBy(unit) != null;
    }

    @Nullable
    private Entry carriedBy(UUID unit) {
        for (Entry e : entries) {
            if (e.state == State.EGG && unit.equals(e.carrier)) return e;
        }
        return null;
    }

    /** Is one of this Core's placed SubCore eggs at {@code pos}? */
    public boolean eggAt(BlockPos pos) {
        for (Entry e : entries) {
            if (e.state == State.PLACED && e.pos.equals(pos)) return true;
        }
        return false;
    }

    /**
     * The loaded, hatched, living Core nearest to {@code pos} (ties to the lowest
     * {@link CoreBlockEntity#coreId()}), if {@code pos} lies in its band and it has room for
     * another SubCore.
     */
    public static Optional<CoreBlockEntity> takerOf(ServerLevel level, BlockPos pos) {
        // Only the single nearest Core is considered. If that Core is out of band or full, the
        // result is empty even when another Core would qualify.
        return LoadedCoreIndex.loaded(level).stream()
                .filter(c -> c.hatched() && !c.colonyOver())
                .min(Comparator.<CoreBlockEntity>comparingDouble(
                                c -> horizontalSqr(c.getBlockPos(), pos))
                        .thenComparing(CoreBlockEntity::coreId))
                .filter(c -> horizontalSqr(c.getBlockPos(), pos) >= (double) minOut() * minOut()
                        && horizontalSqr(c.getBlockPos(), pos) <= (double) maxOut() * maxOut()
                        && c.subCores().entries.size() < MOST_KEPT);
    }

    /** A player's placed SubCore egg becomes this Core's. */
    public void adoptEgg(CoreBlockEntity core, BlockPos pos) {
        // A player's egg enters at PLACED, so it cracks like one the colony set down itself.
        entries.add(new Entry(UUID.randomUUID(), sideOf(core.getBlockPos(), pos), pos.immutable(), State.PLACED));
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: a player's SubCore egg at {} is its own now",
                core.getBlockPos().toShortString(), pos.toShortString());
    }

    /** A player's SubCore stands at {@code pos} as this Core's; null if it could not be spawned. */
    @Nullable
    public CoreSubCoreEntity adoptStanding(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        CoreSubCoreEntity sub = CoreSubCoreEntity.make(level, core, sideOf(core.getBlockPos(), pos), pos);
        if (sub == null || !level.addFreshEntity(sub)) return null;
        stood(core, sub);
        ObriRoMod.LOGGER.info("Core at {}: a player's SubCore at {} is its own now",
                core.getBlockPos().toShortString(), pos.toShortString());
        return sub;
    }

    public boolean savingFor(CoreBlockEntity core) {
        return core.hatched() && !core.colonyOver() && core.heart() != null
                && entries.size() < max(core);
    }

    /** How much the Heart's health rises for this many standing SubCores. */
    public static double heartBoost(int standing) {
        // Linear in the count, and never below zero: with a boost of 0.5 and 3 standing, the
        // result is 1.5.
        return ColonyConfig.get(ColonyConfig.HEART_SUBCORE_BOOST) * Math.max(0, standing);
    }

    /** How tough a SubCore egg is with this many SubCores standing. */
    public static double eggToughness(int standing) { return Math.pow(EGG_TOUGHNESS, standing); }
    /** Revival factor with this many SubCores standing. */
    public static double revivalFactor(int standing) { return Math.pow(REVIVAL, standing); }
    /** Unit grace time, in ticks, with this many SubCores standing. */
    public static long unitGraceTicks(int standing) { return UNIT_GRACE_TICKS * standing; }

    /** Guard kinds per SubCore: slot 0 Brute, slot 1 Barge. */
    private static final ColonyReinforcements.Kind[] GUARD_KINDS =
            {ColonyReinforcements.Kind.BRUTE, ColonyReinforcements.Kind.BARGE};
    /** Margin around a guard's last known spot whose chunks must be loaded before it counts as gone. */
    static final int SEEN_MARGIN = 16;
    // Ground kinds along a bearing (see kind()).
    private static final int NATURAL = 0;
    private static final int WET = 1;
    private static final int BUILT = 2;
    private static final int OURS = 3;
    private static final int UNLOADED = 4;

    public boolean guards(UUID id) {
        for (Entry e : entries) if (id.equals(e.brute) || id.equals(e.barge)) return true;
        return false;
    }

    /** The guards of a SubCore: Brute, Barge (null = none). */
    public List<UUID> guardsOf(UUID subCore) {
        Entry e = entry(subCore);
        return e == null ? List.of() : java.util.Arrays.asList(e.brute, e.barge);
    }

    /**
     * Keep a standing SubCore's two guard slots filled: a guard seen alive updates its last known
     * spot; one that is neither seen nor carried nearby is dropped once the land around its last
     * spot is loaded. An empty slot waits out the regrow time after a death, then grows a new
     * guard beside the SubCore — free the first time, paid for after that.
     */
    private void guard(CoreBlockEntity core, ServerLevel level, Entry e) {
        if (!level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(e.pos))) return;
        for (int i = 0; i < GUARD_KINDS.length; i++) {
            UUID id = i == 0 ? e.brute : e.barge;
            if (id != null && level.getEntity(id) instanceof Mob mob && mob.isAlive()) {
                BlockPos here = mob.blockPosition();
                if (!here.equals(e.seen[i])) { e.seen[i] = here; core.setChanged(); }
                continue;
            }
            // A guard that is out of sight because a growth is carrying it within 16 blocks keeps
            // its slot.
            if (id != null && CoreGrowthEntity.carryingNear(level, e.pos, 16.0, id)) {
                continue;
            }
            if (id != null) {
                // A missing guard is dropped only once every chunk within SEEN_MARGIN of its last
                // known spot has its entities loaded. Until then it may just be in unloaded land.
                if (!landLoadedAround(level, e.seen[i] != null ? e.seen[i] : e.pos)) continue;
                e.lostHow[i] = "gone from loaded land";
                // There is no continue after dropping the guard: the emptied slot falls through
                // and is refilled in the same pass. There is no regrow wait here, because diedAt
                // is set only by guardDied.
                setGuard(e, i, null);
                core.setChanged();
            }
            // The first fill of each slot is free. Once bit i of given is set, every later fill
            // must be paid for.
            boolean free = (e.given & (1 << i)) == 0;
            if (e.diedAt[i] >= 0L) {
                long left = e.diedAt[i] + (regrowWait >= 0L ? regrowWait : guardRegrowTicks())
                        - level.getGameTime();
                if (left > 0L) {
                    if (!e.waitSaid[i]) {
                        ObriRoMod.LOGGER.info("Core at {}: its SubCore {} at {} waits {} s to regrow its {} guard (the last died)",
                                core.getBlockPos().toShortString(), CoreSubCoreEntity.SIDES[e.side],
                                e.pos.toShortString(), (left + 19) / 20, i == 0 ? "Brute" : "Barge");
                    }
                    // The wait is logged once per death. waitSaid is cleared again when the slot
                    // is filled or the guard dies again.
                    e.waitSaid[i] = true;
                    continue;
                }
            }
            Mob filler = (Mob) (i == 0 ? ModEntities.BRUTE : ModEntities.BARGE).create(level);
            if (filler == null) continue;
            CompoundTag mark = new CompoundTag();
            mark.putUUID("sub", e.id);
            mark.putLong("pos", e.pos.asLong());
            filler.getPersistentData().put(GUARD, mark);
            filler.setBaby(false);
            ((CoreLinked) filler).obriRo$setCorePos(core.getBlockPos());
            CoreGrowthEntity enclosure = CoreGrowthEntity.enclose(level, filler, core.getBlockPos());
            // No enclosure, no guard. Nothing has been paid yet, so the slot is simply tried again
            // on the next plan.
            if (enclosure == null) continue;
            BlockPos spot = guardSpot(level, e, i, enclosure);
            if (spot == null) {
                if (!e.noSpot[i]) {
                    ObriRoMod.LOGGER.info("Core at {}: no spot beside its SubCore {} at {} holds a {} guard's growth (water, lava, or ground too high or low): it waits",
                            core.getBlockPos().toShortString(), CoreSubCoreEntity.SIDES[e.side],
                            e.pos.toShortString(), i == 0 ? "Brute" : "Barge");
                }
                // The no-spot message is logged once until a spot is found again.
                e.noSpot[i] = true;
                continue;
            }
            e.noSpot[i] = false;
            filler.moveTo(Vec3.atBottomCenterOf(spot));
            enclosure.moveTo(Vec3.atBottomCenterOf(spot));
            // Only the enclosure is added to the level. The slot, the seen spot and the given bit
            // change only after payment and the spawn both succeed.
            if (!(free || pay(core, GUARD_KINDS[i])) || !level.addFreshEntity(enclosure)) continue;
            setGuard(e, i, filler.getUUID());
            e.seen[i] = spot;
            e.given |= 1 << i;
            e.diedAt[i] = -1L;
            e.waitSaid[i] = false;
            core.setChanged();
            ObriRoMod.LOGGER.info("Core at {}: a {} guard grows beside its SubCore {} at {}{}",
                    core.getBlockPos().toShortString(), i == 0 ? "Brute" : "Barge",
                    CoreSubCoreEntity.SIDES[e.side], spot.toShortString(),
                    free ? "" : " (rebuilt: the last " + (e.lostHow[i] != null ? e.lostHow[i] : "was lost") + ")");
            e.lostHow[i] = null;
        }
    }

    /**
     * Where a guard grows: first two blocks to the SubCore's side (Brute one way, Barge the
     * other), then the other columns of a small ring by distance from that one. Each column is
     * taken at its surface and must fit the growth; null when none does.
     */
    @Nullable
    private static BlockPos guardSpot(ServerLevel level, Entry e, int i, CoreGrowthEntity enclosure) {
        Direction right = SIDES[e.side].getClockWise();
        BlockPos first = e.pos.relative(right, i == 0 ? 2 : -2);
        int ring = rootTopRadius() + 1;
        List<BlockPos> columns = new ArrayList<>();
        columns.add(first);
        for (int dx = -ring; dx <= ring; dx++) {
            for (int dz = -ring; dz <= ring; dz++) {
                int d2 = dx * dx + dz * dz;
                BlockPos column = e.pos.offset(dx, 0, dz);
                // d2 of at least 4 keeps candidates at least two blocks from the SubCore's own
                // column. The first column is added even if it falls outside the ring.
                if (d2 >= 4 && d2 <= ring * ring && !column.equals(first)) columns.add(column);
            }
        }
        // The first column stays first, and only the rest of the ring are sorted. They go by
        // distance from that first column, then by x and z, so the order is the same from run to
        // run.
        columns.subList(1, columns.size()).sort(Comparator.comparingInt(
                (BlockPos candidate) -> (int) candidate.distSqr(first)).thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ));
        for (BlockPos column : columns) {
            if (!level.hasChunkAt(column)) continue;
            BlockPos spot = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            enclosure.moveTo(Vec3.atBottomCenterOf(spot));
            // A column is taken only where the growth placed at its surface reports nothing
            // uprooted.
            if (enclosure.uprooted(level) == null) return spot;
        }
        return null;
    }

    /** Wait before a dead guard regrows, in ticks. */
    public static long guardRegrowTicks() {
        return ColonyConfig.ticks(ColonyConfig.GUARD_REGROW_SECONDS);
    }

    /** Are the entities of every chunk within {@link #SEEN_MARGIN} of {@code at} loaded? */
    private static boolean landLoadedAround(ServerLevel level, BlockPos at) {
        // An arithmetic shift right by 4 is floor division by 16, so negative coordinates land in
        // the right chunk. For example, x -1 gives chunk -1.
        for (int cx = (at.getX() - SEEN_MARGIN) >> 4; cx <= (at.getX() + SEEN_MARGIN) >> 4; cx++) {
            for (int cz = (at.getZ() - SEEN_MARGIN) >> 4; cz <= (at.getZ() + SEEN_MARGIN) >> 4; cz++) {
                if (!level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(cx, cz))) return false;
            }
        }
        return true;
    }

    /** A guard died: empty its slot and start the regrow wait. */
    public void guardDied(CoreBlockEntity core, UUID id) {
        for (Entry e : entries) {
            for (int i = 0; i < 2; i++) {
                if (id.equals(i == 0 ? e.brute : e.barge)) {
                    setGuard(e, i, null);
                    e.lostHow[i] = "died";
                    if (core.getLevel() != null) e.diedAt[i] = core.getLevel().getGameTime();
                    e.waitSaid[i] = false;
                    core.setChanged();
                }
            }
        }
    }

    /** Is this unit the current guard of that SubCore? */
    private boolean currentGuard(UUID subCore, UUID unit) {
        Entry e = entry(subCore);
        return e != null && (unit.equals(e.brute) || unit.equals(e.barge));
    }

    private static void setGuard(Entry e, int i, @Nullable UUID id) {
        if (i == 0) e.brute = id; else e.barge = id;
    }

    /** Pay for a guard: XP plus its items from the crafter or the Core's storage, else biomass. */
    private static boolean pay(CoreBlockEntity core, ColonyReinforcements.Kind kind) {
        int xp = ColonyReinforcements.xpCost(kind);
        if (core.storedXp() < xp) return false;
        List<ColonyReinforcements.Cost> items = ColonyReinforcements.COSTS.get(kind);
        CoreCrafterBlockEntity crafter = core.crafterForRebuilds();
        // Payment order: the crafter's stock if it holds every item, else the Core's storage if it
        // holds every item, else biomass. The XP is checked first and taken only when one of these
        // succeeds.
        boolean paid = crafter != null
                && items.stream().allMatch(c -> crafter.rezHeld(c.item()) >= c.count())
                ? crafter.useRez(items)
                : items.stream().allMatch(c -> core.countStored(c.item()) >= c.count())
                        ? paidFromStorage(core, items)
                        : core.spendBiomassBeyondSubCore(ColonyBiomass.unitCost());
        if (paid) core.consumeXp(xp);
        return paid;
    }

    private static boolean paidFromStorage(CoreBlockEntity core, List<ColonyReinforcements.Cost> items) {
        boolean ok = true;
        for (ColonyReinforcements.Cost c : items) ok &= core.consumeStored(c.item(), c.count());
        return ok;
    }

    @Nullable
    private static CompoundTag mark(Entity unit) {
        CompoundTag data = unit.getPersistentData();
        return data.contains(GUARD, Tag.TAG_COMPOUND) ? data.getCompound(GUARD) : null;
    }

    /** The spot a guard guards, while it is still that SubCore's current guard; else its mark is cleared. */
    @Nullable
    public static BlockPos guardHome(Mob unit, CoreBlockEntity core) {
        CompoundTag mark = mark(unit);
        if (mark == null) return null;
        // The mark is cleared once its SubCore is gone or another unit holds the slot, so a
        // replaced guard stops guarding.
        if (!mark.hasUUID("sub") || !core.subCores().owns(mark.getUUID("sub"))
                || !core.subCores().currentGuard(mark.getUUID("sub"), unit.getUUID())) {
            unit.getPersistentData().remove(GUARD);
            return null;
        }
        return BlockPos.of(mark.getLong("pos"));
    }

    /** Is this unit some SubCore's guard? */
    public static boolean isGuard(Entity unit) {
        return mark(unit) != null;
    }

    /**
     * May this unit fight that target? A guard with a death-rush target always may; otherwise a
     * guard only fights within {@link #CHASE} of its SubCore. Units that are no guards always may.
     */
    public static boolean mayFight(Entity unit, Entity target) {
        CompoundTag mark = mark(unit);
        // A guard with a death-rush target may fight anything, wherever it is. Otherwise only the
        // target's distance from the SubCore's spot counts, not the guard's own distance.
        if (mark != null && unit instanceof Mob mob && unit.level() instanceof ServerLevel level
                && mob instanceof CoreLinked c
                && ColonyDeathRush.target(level, mob, (CoreBlockEntity) c.obriRo$getCore(level).orElse(null)) != null) {
            return true;
        }
        return mark == null || target.distanceToSqr(Vec3.atCenterOf(BlockPos.of(mark.getLong("pos"))))
                <= (double) CHASE * CHASE;
    }

    /**
     * Drive a guard one tick: drop targets beyond {@link #CHASE}, pick up whoever hurt its SubCore
     * or a target within {@link #RANGE}, and otherwise heal or walk back home. False if the unit
     * is no current guard.
     */
    public static boolean guard(Mob unit, CoreBlockEntity core) {
        BlockPos home = guardHome(unit, core);
        if (home == null || !(unit.level() instanceof ServerLevel level)) return false;
        Vec3 center = Vec3.atCenterOf(home);
        double chase = (double) CHASE * CHASE;
        double range = (double) RANGE * RANGE;
        if (unit.getTarget() != null && unit.getTarget().distanceToSqr(center) > chase) {
            unit.setTarget(null);
        }
        // Target scans and walks home are staggered by entity id, so guards do not all search on
        // the same tick.
        if (unit.getTarget() == null && (unit.tickCount + unit.getId()) % 10 == 0) {
            CompoundTag mark = mark(unit);
            // Whoever last hurt the SubCore comes first, if it is within CHASE. Otherwise the
            // nearest living target within RANGE of home is picked.
            LivingEntity attacker = mark != null
                    && level.getEntity(mark.getUUID("sub")) instanceof CoreSubCoreEntity sub
                    ? sub.getLastHurtByMob() : null;
            if (attacker != null && attacker.isAlive() && attacker.distanceToSqr(center) <= chase
                    && CoreTargeting.shouldAttack(unit, attacker)) {
                unit.setTarget(attacker);
            } else {
                // The inflated box is a cube, and the distance filter cuts it down to a sphere of
                // RANGE around home.
                level.getEntitiesOfClass(LivingEntity.class, new AABB(home).inflate(RANGE),
                                other -> other.isAlive() && other.distanceToSqr(center) <= range
                                        && CoreTargeting.shouldAttack(unit, other)).stream()
                        .min(Comparator.comparingDouble(unit::distanceToSqr)).ifPresent(unit::setTarget);
            }
        }
        if (unit.getTarget() == null) {
            // Healing ground takes priority over walking home.
            if (ColonyBiomass.seekHealingGround(unit, core, home, HOME)) return true;
            if (unit.distanceToSqr(center) > (double) HOME * HOME && (unit.tickCount + unit.getId()) % 20 == 0) {
                unit.getNavigation().moveTo(center.x, home.getY(), center.z, 1.0);
            }
            UnitMind.think(unit, "Guarding its SubCore", home);
        }
        return true;
    }

    public void plan(CoreBlockEntity core, ServerLevel level) {
        // Dead or broken SubCores are dropped first, so the Heart boost and the room for new eggs
        // both count only the ones left.
        if (entries.removeIf(e -> gone(core, level, e))) core.setChanged();
        boostHeart(core);
        boolean live = core.hatched() && !core.colonyOver();
        if (live) {
            // The loop runs over a copy of the entries.
            for (Entry e : List.copyOf(entries)) {
                if (e.state == State.STOOD) {
                    guard(core, level, e);
                    // This covers a SubCore whose Mites did not come out when it stood, for
                    // example because stood() ran without a server level. releaseMites returns at
                    // once once they are out.
                    if (!e.mites && level.getEntity(e.id) instanceof CoreSubCoreEntity sub && sub.isAlive()) {
                        releaseMites(core, level, e, sub);
                    }
                } else if (e.state == State.EGG) {
                    assignCarrier(core, level, e);
                }
                keepLoaded(level, e);
            }
        }
        // A new egg only while the Core lives, has a Heart, has room and can pay.
        if (live && !eggsHeld && core.heart() != null && entries.size() < max(core)
                && core.biomass().tenths() >= cost() && level.getGameTime() >= lookAgainAt) {
            makeEgg(core, level);
            return;
        }
    }

    /** Is this SubCore gone? Only judged where its chunk is loaded. */
    private static boolean gone(CoreBlockEntity core, ServerLevel level, Entry e) {
        return switch (e.state) {
            // A carried egg is never gone here. A lost carrier sends it back to the Core instead,
            // through lose().
            case EGG -> false;
            case PLACED -> {
                boolean broken = level.hasChunkAt(e.pos) && !level.getBlockState(e.pos).is(ModBlocks.SUB_CORE_EGG);
                if (broken) ObriRoMod.LOGGER.info("Core at {}: its SubCore egg at {} is gone (broken)",
                        core.getBlockPos().toShortString(), e.pos.toShortString());
                yield broken;
            }
            // A growing SubCore is gone once its entities are loaded and no growth carrying its id
            // is within 8 blocks of the spot.
            case GROWING -> level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(e.pos))
                    && !CoreGrowthEntity.carryingNear(level, e.pos, 8, e.id);
            case STOOD -> {
                boolean dead = level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(e.pos))
                        && (!(level.getEntity(e.id) instanceof CoreSubCoreEntity sub) || !sub.isAlive());
                yield dead;
            }
        };
    }

    /** Keep ticking the chunks a SubCore depends on: the carrier's, the spot's, and the cord's front. */
    private static void keepLoaded(ServerLevel level, Entry e) {
        if (e.state == State.EGG) {
            if (e.carrier != null && e.carrierAt != null) {
                CoreChunkResidency.keepUnitTicking(level, e.carrierAt);
            }
            return;
        }
        CoreChunkResidency.keepUnitTicking(level, e.pos);
        // The cord's front chunk is kept ticking only while the cord is still growing: full root,
        // not joined, not blocked.
        if (e.state == State.STOOD && e.root >= rootDepth() && !e.cordJoined && !e.cordBlocked
                && !e.cord.isEmpty()) {
            CoreChunkResidency.keepUnitTicking(level, BlockPos.of(e.cord.getLong(e.cord.size() - 1)));
        }
    }

    private void makeEgg(CoreBlockEntity core, ServerLevel level) {
        // The spot is chosen before paying, so no biomass is spent when there is no spot. Only
        // that case delays the next try by LOOK_AGAIN_TICKS.
        Choice choice = choose(core, level, null);
        if (choice == null) {
            lookAgainAt = level.getGameTime() + LOOK_AGAIN_TICKS;
            return;
        }
        // If the Core cannot pay, nothing waits: plan tries again on its next call.
        if (!core.spendBiomass(cost())) return;
        Entry entry = new Entry(UUID.randomUUID(), sideOf(core.getBlockPos(), choice.spot),
                choice.spot, State.EGG);
        entry.waitingSince = level.getGameTime();
        entries.add(entry);
        core.setChanged();
        BlockPos at = core.getBlockPos();
        level.playSound(null, at, SoundEvents.SNIFFER_EGG_PLOP, SoundSource.BLOCKS, 1.5F, 0.7F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                at.getX() + 0.5, at.getY() + 1.2, at.getZ() + 0.5, 20, 0.4, 0.4, 0.4, 0.02);
        ObriRoMod.LOGGER.info("Core at {}: makes a SubCore egg for a spot {} blocks {} at {}",
                at.toShortString(), (int) Math.sqrt(horizontalSqr(at, choice.spot)),
                CoreSubCoreEntity.SIDES[entry.side], choice.spot.toShortString());
        assignCarrier(core, level, entry);
    }

    /**
     * Check the egg's carrier, or hand the egg to the nearest free Worker — after
     * {@link #WAIT_FOR_FREE_TICKS}, Workers with a job are taken too (they drop the job).
     */
    private void assignCarrier(CoreBlockEntity core, ServerLevel level, Entry e) {
        if (e.carrier != null) {
            Entity carrier = level.getEntity(e.carrier);
            if (carrier instanceof CoreWorkerEntity worker && worker.isAlive() && core.ownsUnit(worker)) {
                // A live carrier owned by this Core keeps the egg, and its position is refreshed
                // for keepLoaded.
                e.carrierAt = worker.blockPosition();
                return;
            }
            // Not loaded: keep the carrier until its land is loaded again.
            if (carrier == null && e.carrierAt != null
                    && !level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(e.carrierAt))) {
                return;
            }
            lose(core, level, e);
        }
        // Set here for eggs whose wait start was not saved, so the WAIT_FOR_FREE_TICKS countdown
        // restarts after a load.
        if (e.waitingSince < 0) e.waitingSince = level.getGameTime();
        boolean openMatch = level.getGameTime() - e.waitingSince >= WAIT_FOR_FREE_TICKS;
        Vec3 home = Vec3.atCenterOf(core.getBlockPos());
        CoreWorkerEntity worker = level.getEntitiesOfClass(CoreWorkerEntity.class,
                        new AABB(core.getBlockPos()).inflate(maxOut()),
                        w -> w.isAlive() && core.ownsUnit(w) && w.getTarget() == null
                                && ColonyCarry.carried(w) == null && !ColonyWithering.withering(w)
                                && carriedBy(w.getUUID()) == null
                                && (openMatch || core.claimedJob(w).isEmpty())).stream()
                .min(java.util.Comparator
                        .<CoreWorkerEntity>comparingDouble(w -> (core.claimedJob(w).isPresent() ? 1e9 : 0)
                                + w.distanceToSqr(home)))
                .orElse(null);
        if (worker == null) return;
        core.claimedJob(worker).ifPresent(job ->
            core.abandonJob(worker, job.id(), "Carrying the SubCore egg"));
        CoreWayfinder.stop(worker);
        e.carrier = worker.getUUID();
        e.taken = false;
        e.carrierAt = worker.blockPosition();
        e.best = Double.MAX_VALUE;
        e.aim = null;
        e.waitingSince = -1L;
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: a Worker ({}) carries its SubCore egg to {}",
                core.getBlockPos().toShortString(), worker.getStringUUID(), e.pos.toShortString());
    }

    /** The carrier is lost: the egg waits at the Core for the next one. */
    private static void lose(CoreBlockEntity core, ServerLevel level, Entry e) {
        ObriRoMod.LOGGER.info("Core at {}: the Worker carrying its SubCore egg is lost; the egg is back at the Core",
                core.getBlockPos().toShortString());
        e.carrier = null;
        e.taken = false;
        e.carrierAt = null;
        e.aim = null;
        e.waitingSince = level.getGameTime();
        core.setChanged();
    }

    /** The carrying Worker died: the egg waits for another. */
    public void unitDied(CoreBlockEntity core, UUID unit) {
        Entry entry = carriedBy(unit);
        if (entry != null && core.getLevel() instanceof ServerLevel level) lose(core, level, entry);
    }

    /** Drive an egg carrier one tick; true while this Worker is carrying one of this Core's eggs. */
    public boolean carry(CoreBlockEntity core, CoreWorkerEntity worker) {
        if (!(worker.level() instanceof ServerLevel level)) return false;
        if (!core.hatched() || core.colonyOver()) return false;
        Entry e = carriedBy(worker.getUUID());
        if (e == null) return false;
        e.carrierAt = worker.blockPosition();
        long now = level.getGameTime();
        if (!e.taken) {
            // First fetch the egg from the Core.
            BlockPos at = core.getBlockPos();
            if (worker.distanceToSqr(Vec3.atCenterOf(at)) > TAKE_REACH_SQR) {
                UnitMind.think(worker, "Fetching the SubCore egg from the Core", at);
                CoreMovement.moveToWorkPosition(worker, at);
                return true;
            }
            e.taken = true;
            e.best = Double.MAX_VALUE;
            e.bestAt = now;
            e.aim = null;
            worker.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, worker.blockPosition(), SoundEvents.ITEM_PICKUP,
                    SoundSource.NEUTRAL, 0.6F, 0.8F);
            core.setChanged();
        }
        UnitTools.carry(worker, new ItemStack(ModBlocks.SUB_CORE_EGG_ITEM));
        // Only getting at least two blocks closer counts as progress.
        double dist = Math.sqrt(horizontalSqr(worker.position(), e.pos));
        // best starts at Double.MAX_VALUE, so the first distance always counts. After that, from a
        // best of 30, reaching 28.5 is not progress but 28 is.
        if (dist + 2.0 <= e.best) {
            e.best = dist;
            e.bestAt = now;
        }
        // The egg goes down only within 2.5 blocks horizontally and 2.5 vertically of the spot.
        if (dist <= PLACE_REACH && Math.abs(worker.getY() - e.pos.getY()) <= PLACE_REACH
                && place(core, level, worker, e)) {
            return true;
        }
        if (now - e.bestAt > STUCK_TICKS) {
            stuck(core, level, worker, e);
            return true;
        }
        // The way-station is picked again every 10 seconds, or once the carrier is within 6 blocks
        // of it (36 squared).
        if (e.aim == null || now - e.aimAt > 10L * 20L || horizontalSqr(worker.position(), e.aim) <= 36.0) {
            e.aim = aim(level, worker, e.pos, dist);
            e.aimAt = now;
        }
        if (e.aim == null) {
            UnitMind.think(worker, "Carrying the SubCore egg: waiting for the land ahead to load", e.pos);
            worker.getNavigation().stop();
            return true;
        }
        UnitMind.think(worker, "Carrying the SubCore egg to " + e.pos.toShortString() + " ("
                + (int) dist + " blocks to go)", e.aim);
        CoreMovement.moveToWorkPosition(worker, e.aim);
        return true;
    }

    /**
     * The next point for the carrier to walk to: the spot itself within one {@link #LEG}, else a
     * loaded surface point one leg out on the bearing, turned up to 60° either way to find one
     * not over fluid. Falls back to the first loaded point; null if none is loaded.
     */
    @Nullable
    private static BlockPos aim(ServerLevel level, Mob worker, BlockPos spot, double dist) {
        // Within one leg, the carrier walks to the spot itself, but only while the spot's chunk is
        // loaded.
        if (dist <= LEG) return level.hasChunkAt(spot) ? spot : null;
        double angle = Math.atan2(spot.getZ() + 0.5 - worker.getZ(), spot.getX() + 0.5 - worker.getX());
        // Headings tried, in order: straight, ±30°, then ±60°.
        double[] detours = {0.0, Math.PI / 6.0, -Math.PI / 6.0, Math.PI / 3.0, -Math.PI / 3.0};
        BlockPos firstLand = null;
        for (double a : detours) {
            int cx = net.minecraft.util.Mth.floor(worker.getX() + Math.cos(angle + a) * LEG);
            int cz = net.minecraft.util.Mth.floor(worker.getZ() + Math.sin(angle + a) * LEG);
            BlockPos column = new BlockPos(cx, worker.getBlockY(), cz);
            if (!level.hasChunkAt(column)) continue;
            BlockPos land = new BlockPos(cx, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz), cz);
            if (firstLand == null) firstLand = land;
            // The first loaded point not over fluid wins. Otherwise the first loaded point is
            // used, even over fluid.
            if (level.getBlockState(land.below()).getFluidState().isEmpty()) return land;
        }
        return firstLand;
    }

    /**
     * No closer approach for {@link #STUCK_TICKS}: past the band's near edge the egg goes down
     * near where the carrier stands; otherwise another spot is picked.
     */
    private void stuck(CoreBlockEntity core, ServerLevel level, CoreWorkerEntity worker, Entry e) {
        e.repicks++;
        e.best = Double.MAX_VALUE;
        e.bestAt = level.getGameTime();
        e.aim = null;
        // Past the band's near edge, the egg goes down within 3 columns of the carrier. Closer to
        // the Core, or with no such spot, a whole new spot is chosen away from the old bearing.
        BlockPos here = Math.sqrt(horizontalSqr(worker.position(), core.getBlockPos())) >= bandMin()
                ? nearbySpot(core, level, worker.blockPosition(), 3) : null;
        if (here != null) {
            e.pos = here;
            e.side = sideOf(core.getBlockPos(), here);
            ObriRoMod.LOGGER.info("Core at {}: its egg carrier is stuck; it sets the egg down where it is, at {}",
                    core.getBlockPos().toShortString(), here.toShortString());
        } else {
            Choice choice = choose(core, level, e);
            // No new spot: the old one stays. Progress tracking was reset above, so the carrier
            // gets another STUCK_TICKS before this runs again.
            if (choice == null) return;
            e.pos = choice.spot;
            e.side = sideOf(core.getBlockPos(), choice.spot);
            ObriRoMod.LOGGER.info("Core at {}: its egg carrier is stuck; the colony picks another spot, {}",
                    core.getBlockPos().toShortString(), choice.spot.toShortString());
        }
        core.setChanged();
    }

    /** Set the egg down at its spot (or a placeable one near it); false if it can't be yet. */
    private boolean place(CoreBlockEntity core, ServerLevel level, CoreWorkerEntity worker, Entry e) {
        BlockPos spot = e.pos;
        if (!placeable(core, level, spot)) {
            // The spot moves to a placeable one nearby, and e.pos keeps the move even when the
            // carrier is still too far away to set the egg down. The carrier then walks to the new
            // spot.
            spot = nearbySpot(core, level, e.pos, 3);
            if (spot == null) return false;
            e.pos = spot;
            if (Math.sqrt(horizontalSqr(worker.position(), spot)) > PLACE_REACH) return false;
        }
        // Any living body in the spot's cell holds the egg back until it moves.
        if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(spot)).isEmpty()) return false;
        level.setBlock(spot, ModBlocks.SUB_CORE_EGG.defaultBlockState(), 3);
        worker.swing(InteractionHand.MAIN_HAND);
        worker.getLookControl().setLookAt(Vec3.atCenterOf(spot));
        worker.getNavigation().stop();
        level.playSound(null, spot, SoundEvents.DEEPSLATE_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
        UnitTools.hide(worker);
        e.state = State.PLACED;
        e.side = sideOf(core.getBlockPos(), spot);
        e.carrier = null;
        e.taken = false;
        e.carrierAt = null;
        e.crack = 0;
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: its SubCore egg is set down at {}, {} blocks {}",
                core.getBlockPos().toShortString(), spot.toShortString(),
                (int) Math.sqrt(horizontalSqr(core.getBlockPos(), spot)), CoreSubCoreEntity.SIDES[e.side]);
        return true;
    }

    record Choice(BlockPos spot, double bearing) {}

    /**
     * Pick a spot for a SubCore: with none placed yet, any bearing; otherwise in the widest gap
     * between the others' bearings, first within 45°, then within 90°. A re-pick stays clear of
     * its old bearing.
     */
    @Nullable
    private Choice choose(CoreBlockEntity core, ServerLevel level, @Nullable Entry repick) {
        ArrayList<Double> others = new ArrayList<>();
        for (Entry e : entries) {
            if (e != repick) others.add(bearing(core.getBlockPos(), e.pos));
        }
        Double avoid = repick == null ? null : Double.valueOf(bearing(core.getBlockPos(), repick.pos));
        // With no other SubCore to keep away from (or only the one being re-picked), a spread of π
        // lets every bearing be tried.
        if (others.isEmpty()) return search(core, level, null, Math.PI, avoid);
        double away = widestGap(others);
        // The widest-gap bearing is tried within 45° first, and widened to 90° only when nothing
        // fits.
        Choice choice = search(core, level, away, Math.PI / 4.0, avoid);
        return choice != null ? choice : search(core, level, away, Math.PI / 2.0, avoid);
    }

    /** The bearing in the middle of the widest gap between these bearings. */
    static double widestGap(List<Double> bearings) {
        double full = Math.PI * 2.0;
        // Bearings are folded into 0 to 2π and sorted. The gap after the last bearing wraps around
        // to the first bearing plus 2π.
        List<Double> sorted = bearings.stream().map(b -> (b % full + full) % full).sorted().toList();
        double best = -1.0;
        double middle = 0.0;
        for (int i = 0; i < sorted.size(); i++) {
            double from = sorted.get(i);
            double to = i + 1 < sorted.size() ? sorted.get(i + 1) : sorted.get(0) + full;
            // The epsilon keeps the first of two equal gaps. The middle may be past 2π; apart()
            // folds it back. For bearings 0 and π/2, the gaps are π/2 and 3π/2, so the middle is
            // 5π/4.
            if (to - from > best + 1e-9) {
                best = to - from;
                middle = from + (to - from) / 2.0;
            }
        }
        return middle;
    }

    @Nullable
    public BlockPos spotForTests(CoreBlockEntity core, ServerLevel level) {
        Choice choice = choose(core, level, null);
        return choice == null ? null : choice.spot;
    }

    /**
     * Score every bearing within {@code spread} of {@code center} (and clear of {@code avoid}) by
     * the ground along it through the band; the best-scoring bearing wins, with its good spot
     * closest to the preferred distance.
     */
    @Nullable
    private Choice search(CoreBlockEntity core, ServerLevel level, @Nullable Double center, double spread,
            @Nullable Double avoid) {
        BlockPos c = core.getBlockPos();
        // The bearing scan starts at an offset taken from the Core's id, so different Cores try
        // bearings in different orders. Because a later bearing must score strictly higher to win,
        // ties go to the bearing met first.
        int start = Math.floorMod(core.coreId().hashCode(), BEARINGS);
        Choice best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < BEARINGS; i++) {
            double angle = Math.floorMod(start + i, BEARINGS) * Math.PI * 2.0 / BEARINGS;
            // A tiny tolerance keeps bearings that lie exactly at the edge of the spread.
            if (center != null && apart(angle, center) > spread + 1e-6) continue;
            // A re-pick skips every bearing this close to the bearing of its old spot.
            if (avoid != null && apart(angle, avoid) < 0.39269808169872417) continue;
            int score = 0;
            int off = Integer.MAX_VALUE;
            BlockPos pick = null;
            // One sample per bandStep from the near edge to the far edge. A band of 32 to 64 with
            // step 16 samples at 32, 48 and 64.
            for (int d = bandMin(); d <= bandMax(); d += bandStep) {
                int x = c.getX() + (int) Math.round(Math.cos(angle) * d);
                int z = c.getZ() + (int) Math.round(Math.sin(angle) * d);
                int kind = kind(core, level, x, z);
                // Natural ground scores +1, wet ground -2 and built ground -3. The colony's own
                // ground and unloaded ground score 0.
                score += switch (kind) {
                    case NATURAL -> 1;
                    case WET -> -2;
                    case BUILT -> -3;
                    default -> 0;
                };
                // Only natural samples can give the spot. The one closest to the preferred
                // distance wins, and it must also pass groundSpot and goodSpot.
                if (kind == NATURAL && Math.abs(d - bandPreferred()) < off) {
                    BlockPos spot = groundSpot(core, level, x, z);
                    if (spot != null && goodSpot(core, level, spot)) {
                        pick = spot;
                        off = Math.abs(d - bandPreferred());
                    }
                }
            }
            // A bearing without a usable spot is never chosen, however well its ground scored.
            if (pick != null && score > bestScore) {
                best = new Choice(pick, angle);
                bestScore = score;
            }
        }
        return best;
    }

    /** What the surface of column (x, z) is: natural, wet, built, the colony's own, or unloaded. */
    private static int kind(CoreBlockEntity core, ServerLevel level, int x, int z) {
        BlockPos column = new BlockPos(x, core.getBlockPos().getY(), z);
        if (!level.hasChunkAt(column)) return UNLOADED;
        // The heightmap gives the first free y above the column, so minus one is the top block.
        BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
        BlockState state = level.getBlockState(top);
        // Fluid or ice on top marks the column wet.
        if (!state.getFluidState().isEmpty() || state.is(BlockTags.ICE)) return WET;
        if (state.is(ModBlocks.INFESTED_GROUND) || ColonyTendrils.colonyBody(state) || core.tendrilsKeepOff(top)) {
            return OURS;
        }
        if (!ColonyTendrils.naturalGround(core, level, top, state) && !state.is(BlockTags.LOGS)
                && !state.is(Blocks.SNOW_BLOCK)) {
            return BUILT;
        }
        return NATURAL;
    }

    /** The open cell above natural or infested ground at column (x, z), with room above it. */
    @Nullable
    private static BlockPos groundSpot(CoreBlockEntity core, ServerLevel level, int x, int z) {
        if (!level.hasChunkAt(new BlockPos(x, core.getBlockPos().getY(), z))) return null;
        BlockPos ground = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
        BlockState state = level.getBlockState(ground);
        if (!state.getFluidState().isEmpty()
                || !(state.is(ModBlocks.INFESTED_GROUND) || ColonyTendrils.naturalGround(core, level, ground, state))) {
            return null;
        }
        // Both the cell and the one above it must be open: air or replaceable, with no fluid.
        return open(level, ground.above()) && open(level, ground.above(2)) ? ground.above() : null;
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return (state.isAir() || state.canBeReplaced()) && state.getFluidState().isEmpty();
    }

    /** Flat enough around the spot, and no water or built ground within six blocks. */
    private static boolean goodSpot(CoreBlockEntity core, ServerLevel level, BlockPos spot) {
        int y = spot.getY();
        // Nine columns on a 2-block grid around the spot, the spot included, must all be loaded
        // and no more than 2 blocks above or below it.
        for (int dx = -2; dx <= 2; dx += 2) {
            for (int dz = -2; dz <= 2; dz += 2) {
                BlockPos column = spot.offset(dx, 0, dz);
                if (!level.hasChunkAt(column)) return false;
                if (Math.abs(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ())
                        - y) > 2) {
                    return false;
                }
            }
        }
        // Sixteen samples, eight at 3 blocks and eight at 6, must show no wet or built ground.
        // Unloaded samples do not fail the spot.
        for (int r : new int[]{3, 6}) {
            for (int k = 0; k < 8; k++) {
                double angle = k * Math.PI / 4.0;
                int kind = kind(core, level, spot.getX() + (int) Math.round(Math.cos(angle) * r),
                        spot.getZ() + (int) Math.round(Math.sin(angle) * r));
                if (kind == WET || kind == BUILT) return false;
            }
        }
        return true;
    }

    /** Can an egg go down here: two open cells on natural or infested ground? */
    private static boolean placeable(CoreBlockEntity core, ServerLevel level, BlockPos spot) {
        if (!level.hasChunkAt(spot) || !open(level, spot) || !open(level, spot.above())) return false;
        BlockState under = level.getBlockState(spot.below());
        return under.is(ModBlocks.INFESTED_GROUND) || ColonyTendrils.naturalGround(core, level, spot.below(), under);
    }

    /** The placeable spot nearest {@code around} within {@code r} columns and three blocks of height. */
    @Nullable
    private static BlockPos nearbySpot(CoreBlockEntity core, ServerLevel level, BlockPos around, int r) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                BlockPos spot = groundSpot(core, level, around.getX() + dx, around.getZ() + dz);
                // The ground must be within 3 blocks of height of around. The nearest column by
                // horizontal distance wins, and ties keep the first one scanned.
                if (spot != null && Math.abs(spot.getY() - around.getY()) <= 3 && placeable(core, level, spot)) {
                    double dist = dx * dx + dz * dz;
                    if (dist < bestDist) {
                        best = spot;
                        bestDist = dist;
                    }
                }
            }
        }
        return best;
    }

    private static double bearing(BlockPos core, BlockPos spot) {
        return Math.atan2(spot.getZ() - core.getZ(), spot.getX() - core.getX());
    }

    /** The angle between two bearings, 0 to π. */
    private static double apart(double a, double b) {
        // IEEEremainder folds the difference into -π to π, so bearings on either side of the wrap
        // compare correctly. For example, 0.1 and 2π - 0.1 are 0.2 apart.
        double d = Math.abs(Math.IEEEremainder(a - b, Math.PI * 2.0));
        return Math.min(d, Math.PI * 2.0 - d);
    }

    /** Index into {@link #SIDES} of the side of the Core the spot lies on. */
    static int sideOf(BlockPos core, BlockPos spot) {
        // Bearing is atan2(dz, dx) with +x east and -z north. A bearing within 45° of +x is east,
        // one within 45° of ±180° is west, and negative angles lie to the north.
        double angle = Math.toDegrees(bearing(core, spot));
        if (Math.abs(angle) <= 45.0) return 0;
        if (Math.abs(angle) >= 135.0) return 1;
        return angle < 0.0 ? 2 : 3;
    }

    static double horizontalSqr(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    static double horizontalSqr(Vec3 a, BlockPos b) {
        double dx = a.x - (b.getX() + 0.5);
        double dz = a.z - (b.getZ() + 0.5);
        return dx * dx + dz * dz;
    }

    public void tick(CoreBlockEntity core, ServerLevel level) {
        coreMites(core, level);
        if (entries.isEmpty() || !core.hatched()) return;
        // Roots and cords grow only on step ticks. Eggs crack on every tick.
        boolean step = level.getGameTime() % ColonyTendrils.stepTicks(core) == 0L;
        for (Entry e : List.copyOf(entries)) {
            if (e.state == State.PLACED) {
                crack(core, level, e);
                continue;
            }
            if (step && !rootsHeld && e.state == State.STOOD) {
                // A SubCore grows its whole root first. The cord only starts once the root is at
                // full depth.
                if (e.root < rootDepth()) {
                    growRoot(core, level, e);
                    continue;
                }
                if (!e.cordJoined && !e.cordBlocked) growCord(core, level, e);
            }
        }
        if (level.getGameTime() % 20L == 0L) hide(core, level);
    }

    public static boolean cordHides() { return ColonyConfig.get(ColonyConfig.CORD_HIDES); }

    public static int hideTicks() { return ColonyConfig.ticks(ColonyConfig.CORD_HIDE_SECONDS); }

    public static int cordHidePerSecond() { return ColonyConfig.get(ColonyConfig.CORD_HIDE_PER_SECOND); }

    /** Every root and cord cell of the standing SubCores, and the part of it swept for open faces. */
    private final LongOpenHashSet conduit = new LongOpenHashSet();
    private long[] conduitSweep = new long[0];
    private long conduitFor = Long.MIN_VALUE;
    private int sweepAt;
    /** Open cells next to the conduit, and when each was first seen open. */
    private final Long2LongOpenHashMap exposed = new Long2LongOpenHashMap();
    private int hidden;
    private long lastHideSound;
    // Results of cordCell() and cordFits().
    private static final int CORD_OPEN = 0;
    private static final int CORD_EAT = 1;
    private static final int CORD_KEEP = 2;
    private static final int CORD_VEIN = 3;
    private static final int CORD_BLOCKED = 4;
    private static final int CORD_AWAY = 5;

    public int hiddenCount() { return hidden; }

    public long exposedSince(BlockPos pos) {
        // -1 when the cell is not being watched.
        return exposed.containsKey(pos.asLong()) ? exposed.get(pos.asLong()) : -1L;
    }

    public boolean conduitAt(CoreBlockEntity core, BlockPos pos) {
        // The conduit is brought up to date before it is read.
        refreshConduit(core);
        return conduit.contains(pos.asLong());
    }

    /** Rebuild the conduit when a standing SubCore's root or cord changed. */
    private void refreshConduit(CoreBlockEntity core) {
        long key = 17L;
        // The key mixes each standing SubCore's spot, cord length and root depth, so growth or a
        // new standing SubCore changes it. Eggs and growing SubCores add nothing to the conduit.
        for (Entry e : entries) {
            if (e.state == State.STOOD) {
                key = key * 31L + e.pos.asLong() * 7L + e.cord.size() * 1024L + e.root;
            }
        }
        if (key == conduitFor) return;
        conduitFor = key;
        conduit.clear();
        LongArrayList sweep = new LongArrayList();
        List<BlockPos> ball = ball();
        for (Entry e : entries) {
            if (e.state != State.STOOD) continue;
            for (int layer = 1; layer <= e.root; layer++) {
                for (BlockPos cell : rootLayer(core.getBlockPos(), e.pos, layer)) {
                    // The top root layer is not swept.
                    if (conduit.add(cell.asLong()) && layer > 1) sweep.add(cell.asLong());
                }
            }
            for (LongListIterator it = e.cord.iterator(); it.hasNext(); ) {
                BlockPos at = BlockPos.of(it.nextLong());
                for (BlockPos offset : ball) {
                    long cell = at.offset(offset).asLong();
                    if (conduit.add(cell)) sweep.add(cell);
                }
            }
        }
        conduitSweep = sweep.toLongArray();
        // The sweep cursor keeps its place across rebuilds, so a growing cord does not restart the
        // round-robin. It only wraps when the new list is shorter.
        if (sweepAt >= conduitSweep.length) sweepAt = 0;
    }

    /**
     * Once a second: sweep part of the conduit for open cells beside it, and fill those that
     * stayed open for {@link #hideTicks()} with the ground around them, paid from biomass.
     */
    private void hide(CoreBlockEntity core, ServerLevel level) {
        if (!cordHides() || core.colonyOver()) {
            // While hiding is off or the colony is over, the map is emptied so that no stale
            // open-since times fill cells the moment hiding resumes.
            exposed.clear();
            return;
        }
        refreshConduit(core);
        if (conduitSweep.length == 0) {
            exposed.clear();
            return;
        }
        long now = level.getGameTime();
        int per = cordHidePerSecond();
        // At most cordHidePerSecond() conduit cells are checked per call, in round-robin order, so
        // a long conduit is covered over several seconds.
        for (int n = Math.min(per, conduitSweep.length); n > 0; n--) {
            if (sweepAt >= conduitSweep.length) sweepAt = 0;
            BlockPos cell = BlockPos.of(conduitSweep[sweepAt++]);
            // Only conduit cells that are still infested ground expose their faces. A conduit cell
            // that was broken or never grew adds nothing.
            if (level.hasChunkAt(cell) && level.getBlockState(cell).is(ModBlocks.INFESTED_GROUND)) {
                for (Direction side : Direction.values()) {
                    BlockPos open = cell.relative(side);
                    // The first sighting time is kept. A cell already in the map keeps its older
                    // time, so its wait is not restarted.
                    if (!exposed.containsKey(open.asLong()) && hideable(core, level, open)) {
                        exposed.put(open.asLong(), now);
                    }
                }
            }
        }
        if (exposed.isEmpty()) return;
        int filled = 0;
        BlockPos sounded = null;
        ObjectIterator<Long2LongMap.Entry> it = exposed.long2LongEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2LongMap.Entry each = it.next();
            BlockPos pos = BlockPos.of(each.getLongKey());
            if (!level.hasChunkAt(pos)) continue;
            // Entries that were filled by something else, became part of the conduit, or were
            // taken by tendrils are dropped, so a later opening starts a new wait.
            if (!openCell(level.getBlockState(pos)) || conduit.contains(each.getLongKey())
                    || core.tendrils().grew(pos) || core.tendrilsKeepOff(pos)) {
                it.remove();
                continue;
            }
            // A cell is filled only after it has stayed open for hideTicks(), only when no living
            // body stands in it, and at most per fills happen per call. Skipped cells keep their
            // entry for the next second.
            if (filled >= per || now - each.getLongValue() < hideTicks() || !nobodyIn(level, pos)) continue;
            BlockState was = level.getBlockState(pos);
            // The first cell the Core cannot pay for ends the whole pass. The remaining cells keep
            // their times and are tried again a second later.
            if (!ColonyBiomass.payToRegrow(core, was)) break;
            ColonyDome.put(level, pos, hideBlock(level, pos));
            it.remove();
            filled++;
            hidden++;
            if (sounded == null) sounded = pos;
        }
        if (filled > 0) core.setChanged();
        // One sound per second at most, placed at the first cell filled in this call.
        if (sounded != null && now - lastHideSound >= 20L) {
            lastHideSound = now;
            level.playSound(null, sounded, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS, 0.6F,
                    0.8F + level.random.nextFloat() * 0.3F);
        }
    }

    private boolean hideable(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        // The conduit's own cells are never hideable, so filling never covers the cord or root
        // itself.
        return level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos) && !conduit.contains(pos.asLong())
                && openCell(level.getBlockState(pos)) && !core.tendrils().grew(pos) && !core.tendrilsKeepOff(pos)
                && nobodyIn(level, pos);
    }

    private static boolean openCell(BlockState state) {
        return (state.isAir() || state.canBeReplaced()) && state.getFluidState().isEmpty();
    }

    private static boolean nobodyIn(ServerLevel level, BlockPos pos) {
        // The box is shrunk a hair so that a body only touching the cell from a neighbouring cell
        // does not count as inside it.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).deflate(0.001),
                body -> body.isAlive() && !body.isSpectator()).isEmpty();
    }

    /**
     * The block a hidden cell is filled with: the most common sculk-replaceable block around it
     * (dirt for any dirt-like ground), else stone, or deepslate below y 0.
     */
    public static BlockState hideBlock(ServerLevel level, BlockPos pos) {
        ArrayList<Block> kinds = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    at.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    if (!level.hasChunkAt(at)) continue;
                    BlockState state = level.getBlockState(at);
                    // Only sculk-replaceable neighbours vote. The colony's own ground, blocks with
                    // block entities and fluid-filled cells are left out.
                    if (state.is(BlockTags.SCULK_REPLACEABLE) && !state.is(ModBlocks.INFESTED_GROUND)
                            && !state.hasBlockEntity() && state.getFluidState().isEmpty()) {
                        int index = kinds.indexOf(state.getBlock());
                        if (index < 0) {
                            kinds.add(state.getBlock());
                            counts.add(1);
                        } else {
                            counts.set(index, counts.get(index) + 1);
                        }
                    }
                }
            }
        }
        int best = -1;
        for (int i = 0; i < kinds.size(); i++) {
            // Strict greater-than: a tie goes to the block met first in the dx, dy, dz scan from
            // -1.
            if (best < 0 || counts.get(i) > counts.get(best)) best = i;
        }
        if (best < 0) {
            // With no usable neighbour the fill is stone, or deepslate below y 0.
            return pos.getY() < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
        }
        BlockState ground = kinds.get(best).defaultBlockState();
        if (ground.is(BlockTags.DIRT) || ground.is(Blocks.DIRT_PATH) || ground.is(Blocks.FARMLAND)) {
            return Blocks.DIRT.defaultBlockState();
        }
        BlockState cover = ColonyCoreRoots.planeBlockFor(ground);
        // A grass-block cover is turned into dirt.
        return cover.is(Blocks.GRASS_BLOCK) ? Blocks.DIRT.defaultBlockState() : cover;
    }

    /** One tick of a placed egg's cracking; it hatches at {@link #CRACK_TICKS}. */
    private void crack(CoreBlockEntity core, ServerLevel level, Entry e) {
        // Cracking only counts while the egg's chunk is loaded and the egg block is still there.
        if (!level.hasChunkAt(e.pos)) return;
        BlockState state = level.getBlockState(e.pos);
        if (!state.is(ModBlocks.SUB_CORE_EGG)) return;
        e.crack++;
        // The Core is marked changed once per second of cracking, not on every tick.
        if (e.crack % 20 == 0) core.setChanged();
        if (e.crack >= CRACK_TICKS) {
            hatch(core, level, e);
            return;
        }
        // Stage = crack / 150, capped at 3. Ticks 0–149 give stage 0, 150 gives 1, 300 gives 2,
        // and 450–599 give 3.
        int look = Math.min(3, e.crack / CRACK_STAGE_TICKS);
        if (state.getValue(SubCoreEggBlock.CRACK) == look) return;
        // Flag 2 sends the new stage to clients without updating neighbours. The sound plays only
        // when the stage changes.
        level.setBlock(e.pos, state.setValue(SubCoreEggBlock.CRACK, look), 2);
        crackSound(level, e.pos, 1.4F);
    }

    private void crackSound(ServerLevel level, BlockPos pos, float pitch) {
        crackSounds++;
        level.playSound(null, pos, ModSounds.CORE_CRACK, SoundSource.BLOCKS, 1.5F, pitch);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.SUB_CORE_EGG.defaultBlockState()),
                pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, 8, 0.25, 0.2, 0.25, 0.05);
    }

    /** The egg cracks open: it gives way to the SubCore's growth (the egg comes back if that fails). */
    private void hatch(CoreBlockEntity core, ServerLevel level, Entry e) {
        CoreSubCoreEntity sub = CoreSubCoreEntity.make(level, core, e.side, e.pos);
        // A failed make or enclose leaves the egg in place with crack at CRACK_TICKS or more, so
        // hatching is tried again on the next tick.
        if (sub == null) return;
        // The SubCore takes the entry's id, so gone(), plan and stood() can find it by the same
        // UUID.
        sub.setUUID(e.id);
        CoreGrowthEntity growth = CoreGrowthEntity.enclose(level, sub, core.getBlockPos());
        if (growth == null) return;
        BlockState egg = level.getBlockState(e.pos);
        // The egg block is cleared before the growth is added. If the growth cannot be added, the
        // same egg state is put back.
        level.setBlock(e.pos, Blocks.AIR.defaultBlockState(), 3);
        if (!level.addFreshEntity(growth)) {
            level.setBlock(e.pos, egg, 3);
            return;
        }
        crackSound(level, e.pos, 1.0F);
        e.state = State.GROWING;
        e.crack = CRACK_TICKS;
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: its SubCore egg at {} cracked open; the SubCore grows",
                core.getBlockPos().toShortString(), e.pos.toShortString());
    }

    /** The cells of a SubCore's root layer {@code k}: a disc narrowing with depth. */
    public static List<BlockPos> rootLayer(BlockPos core, BlockPos sub, int k) {
        BlockPos axis = rootAxis(core, sub, k);
        // The radius narrows linearly from rootTopRadius() at layer 1 to 0 at the deepest layer.
        // With top radius 4 and depth 5, layers 1, 3 and 5 have radius 4, 2 and 0.
        int radius = (int) Math.round(rootTopRadius() * (1.0 - (k - 1.0) / (rootDepth() - 1.0)));
        ArrayList<BlockPos> layer = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // r² + r rounds the disc out. With radius 1 this takes the full 3×3 square; with
                // radius 2 it takes 21 cells, leaving out the four corners.
                if (dx * dx + dz * dz <= radius * radius + radius) layer.add(axis.offset(dx, 0, dz));
            }
        }
        return layer;
    }

    /** The middle of root layer {@code k}: {@code k} below the SubCore, leaning toward the Core with depth. */
    public static BlockPos rootAxis(BlockPos core, BlockPos sub, int k) {
        double toward = Math.atan2(core.getZ() - sub.getZ(), core.getX() - sub.getX());
        double down = (double) k / rootDepth();
        // The lean grows with the square of depth. With lean 4 and depth 8, layer 4 leans 1 block
        // toward the Core and layer 8 leans 4 blocks.
        double lean = rootLean() * down * down;
        return new BlockPos(sub.getX() + (int) Math.round(Math.cos(toward) * lean), sub.getY() - k,
                sub.getZ() + (int) Math.round(Math.sin(toward) * lean));
    }

    /** Grow the next root layer; it waits while any of its cells reports result 3. */
    private static void growRoot(CoreBlockEntity core, ServerLevel level, Entry e) {
        int k = e.root + 1;
        for (BlockPos cell : rootLayer(core.getBlockPos(), e.pos, k)) {
            int result = core.tendrils().growOutlying(core, level, cell, k > 1, true);
            // A 3 from any cell ends this step without finishing the layer. The whole layer is
            // tried again on a later step.
            if (result == 3) return;
            // Only results 0 and 1 count toward rootCells.
            if (result == 0 || result == 1) e.rootCells++;
        }
        e.root = k;
        core.setChanged();
    }

    /** What the cord would meet at {@code pos}. */
    private static int cordCell(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        // The bottom two layers of the world count as blocked, so the cord never reaches the
        // lowest rows of the level.
        if (level.isOutsideBuildHeight(pos) || pos.getY() <= level.getMinBuildHeight() + 1) return CORD_BLOCKED;
        // This is checked before reading any state, so an unloaded cell reads as "wait"
        // (CORD_AWAY) and never as blocked.
        if (!level.hasChunkAt(pos)) return CORD_AWAY;
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.INFESTED_GROUND)) return CORD_VEIN;
        if (!state.getFluidState().isEmpty() || ColonyTendrils.colonyBody(state) || core.tendrilsKeepOff(pos)) {
            return CORD_BLOCKED;
        }
        if (state.isAir() || state.canBeReplaced()) return CORD_OPEN;
        // A negative destroy speed marks an unbreakable block. The cord also never eats a block
        // that holds a block entity.
        if (state.getDestroySpeed(level, pos) < 0.0F || level.getBlockEntity(pos) != null) return CORD_BLOCKED;
        if (ColonyTendrils.naturalGround(core, level, pos, state)) return CORD_EAT;
        // Natural ground is eaten. The kept kinds, such as ores and logs, let the cord pass around
        // them. Anything else stops it.
        return naturalKept(state) ? CORD_KEEP : CORD_BLOCKED;
    }

    /** Natural blocks the cord grows around rather than eats. */
    private static boolean naturalKept(BlockState state) {
        return state.is(Tags.Blocks.ORES) || state.is(BlockTags.CAVE_VINES) || state.is(BlockTags.ICE)
                || state.getBlock() instanceof InfestedBlock || state.is(Blocks.POINTED_DRIPSTONE)
                || state.is(Blocks.DRIPSTONE_BLOCK) || state.is(Blocks.AMETHYST_BLOCK)
                || state.is(Blocks.BUDDING_AMETHYST) || state.is(Blocks.AMETHYST_CLUSTER)
                || state.is(Blocks.LARGE_AMETHYST_BUD) || state.is(Blocks.MEDIUM_AMETHYST_BUD)
                || state.is(Blocks.SMALL_AMETHYST_BUD) || state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.OBSIDIAN)
                || state.is(Blocks.CRYING_OBSIDIAN) || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.RAW_IRON_BLOCK)
                || state.is(Blocks.RAW_COPPER_BLOCK) || state.is(Blocks.RAW_GOLD_BLOCK) || state.is(Blocks.SCULK)
                || state.is(Blocks.SCULK_VEIN) || state.is(Blocks.BIG_DRIPLEAF) || state.is(Blocks.BIG_DRIPLEAF_STEM)
                || state.is(Blocks.SMALL_DRIPLEAF) || state.is(Blocks.AZALEA) || state.is(Blocks.FLOWERING_AZALEA)
                || state.is(Blocks.SPORE_BLOSSOM) || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES);
    }

    /**
     * Can the cord's ball sit at {@code middle}? Its columns must be loaded and it must stay
     * below the surface; any blocked or unloaded cell stops it.
     */
    private static int cordFits(CoreBlockEntity core, ServerLevel level, BlockPos middle) {
        int r = cordRadius();
        for (int[] column : new int[][]{{0, 0}, {r, 0}, {-r, 0}, {0, r}, {0, -r}}) {
            int x = middle.getX() + column[0];
            int z = middle.getZ() + column[1];
            if (!level.hasChunkAt(new BlockPos(x, middle.getY(), z))) return CORD_AWAY;
            // The ball must stay buried, with at least one block between its top cell and the
            // surface block. With the surface block at y 64 and r = 1, middle.y + 2 must be below
            // 64, so the middle may be at most y 61.
            if (middle.getY() + r + 1 >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1) {
                return CORD_BLOCKED;
            }
        }
        for (BlockPos offset : ball()) {
            int kind = cordCell(core, level, middle.offset(offset));
            // Only unloaded or blocked cells stop the ball. Cells to eat, cells kept and existing
            // vein cells all let it sit here.
            if (kind == CORD_AWAY || kind == CORD_BLOCKED) return kind;
        }
        return CORD_OPEN;
    }

    /**
     * Grow the cord one middle toward the Core's central root: try the untried neighbours of the
     * head, nearest the target first; at a dead end step back. Gives up when too many middles
     * were tried, and waits where land is unloaded.
     */
    private static void growCord(CoreBlockEntity core, ServerLevel level, Entry e) {
        BlockPos end = ColonyTendrils.rootAxis(core.getBlockPos(), core.coreId(), cordTo());
        if (e.cord.isEmpty()) {
            BlockPos start = rootAxis(core.getBlockPos(), e.pos, cordFrom());
            if (cordFits(core, level, start) == CORD_AWAY) return;
            // The first middle sits in the SubCore's root layer cordFrom(). It is added without a
            // fit check beyond loaded land.
            e.cord.add(start.asLong());
            e.cordSeen.add(start.asLong());
            growSlice(core, level, e, start);
            core.setChanged();
            return;
        }
        BlockPos head = BlockPos.of(e.cord.getLong(e.cord.size() - 1));
        // The head is checked first, so a cord that joined on an earlier call is closed before any
        // new growth.
        if (joined(core, level, head, end)) {
            join(core, e);
            return;
        }
        BlockPos start = BlockPos.of(e.cord.getLong(0));
        // Gives up once more middles were tried than four times the straight distance plus 400. A
        // start 50 blocks from the end allows 600 tries. Blocked middles count toward this too,
        // because they stay in cordSeen.
        if (e.cordSeen.size() > 4.0 * Math.sqrt(start.distSqr(end)) + 400.0) {
            block(core, e);
            return;
        }
        ArrayList<BlockPos> next = new ArrayList<>(26);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dy != 0 || dz != 0) next.add(head.offset(dx, dy, dz));
                }
            }
        }
        // Neighbours nearest the target come first. Ties go to the one with the smaller height
        // change, which favours level runs over diagonal climbs.
        next.sort(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(end))
                .thenComparingInt(pos -> Math.abs(pos.getY() - head.getY())));
        for (BlockPos middle : next) {
            if (e.cordSeen.contains(middle.asLong())) continue;
            int fit = cordFits(core, level, middle);
            // Unloaded land is not marked as tried. The cord waits here with its chunk kept
            // ticking and tests the same middle again on a later step, instead of routing around
            // it.
            if (fit == CORD_AWAY) {
                CoreChunkResidency.keepUnitTicking(level, middle);
                return;
            }
            // A blocked middle is remembered, so backtracking never tests it again. That is what
            // keeps the search finite.
            e.cordSeen.add(middle.asLong());
            if (fit == CORD_BLOCKED) continue;
            e.cord.add(middle.asLong());
            growSlice(core, level, e, middle);
            core.setChanged();
            if (joined(core, level, middle, end)) join(core, e);
            return;
        }
        // Dead end: every neighbour of the head was tried, so the head is dropped and the cord
        // steps back one middle. Cells it already grew stay grown.
        e.cord.removeLong(e.cord.size() - 1);
        // Backing out past the first middle means no way exists from the start, so the cord is
        // marked blocked. save() writes the empty cord in that case so the mark survives a reload.
        if (e.cord.isEmpty()) block(core, e);
        core.setChanged();
    }

    private static void growSlice(CoreBlockEntity core, ServerLevel level, Entry e, BlockPos middle) {
        for (BlockPos offset : ball()) {
            int result = core.tendrils().growOutlying(core, level, middle.offset(offset), true, false);
            if (result == 0) {
                e.cordEaten++;
            } else if (result == 1) {
                e.cordBridged++;
            }
        }
    }

    /** Has the cord at {@code middle} reached the central root? */
    private static boolean joined(CoreBlockEntity core, ServerLevel level, BlockPos middle, BlockPos end) {
        double d = middle.distSqr(end);
        // Within 2.5 blocks of the central root's target middle (6.25 squared), the cord counts as
        // joined outright. Beyond 7 blocks (49 squared) it never does. In between, one ball cell
        // must already be infested ground inside the central root.
        if (d <= 6.25) return true;
        if (d > 49.0) return false;
        for (BlockPos offset : ball()) {
            BlockPos cell = middle.offset(offset);
            if (ColonyTendrils.inRoot(core.getBlockPos(), core.coreId(), cell)
                    && level.getBlockState(cell).is(ModBlocks.INFESTED_GROUND)) {
                return true;
            }
        }
        return false;
    }

    private static void join(CoreBlockEntity core, Entry e) {
        e.cordJoined = true;
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: the cord of its SubCore {} reached the central root ({} long, {} blocks eaten)",
                core.getBlockPos().toShortString(), CoreSubCoreEntity.SIDES[e.side], e.cord.size(), e.cordEaten);
    }

    private static void block(CoreBlockEntity core, Entry e) {
        e.cordBlocked = true;
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: the cord of its SubCore {} found no way to the central root ({} middles tried)",
                core.getBlockPos().toShortString(), CoreSubCoreEntity.SIDES[e.side], e.cordSeen.size());
    }

    /** A SubCore stood up: the Core starts spreading, the Heart grows, the Mites come out. */
    public void stood(CoreBlockEntity core, CoreSubCoreEntity sub) {
        Entry entry = entry(sub.getUUID());
        if (entry == null) {
            // A SubCore with no entry, such as an adopted one, gets an entry straight at STOOD.
            entry = new Entry(sub.getUUID(), sub.side(), sub.blockPosition(), State.STOOD);
            entries.add(entry);
        }
        entry.state = State.STOOD;
        core.enterSpreading();
        boostHeart(core);
        if (core.getLevel() instanceof ServerLevel level) releaseMites(core, level, entry, sub);
        core.setChanged();
    }

    /** A SubCore died: forget it and unmark its guards. True if it was standing. */
    public boolean died(CoreBlockEntity core, UUID id) {
        Entry entry = entry(id);
        // Unknown ids change nothing.
        if (entry == null) return false;
        boolean stood = entry.state == State.STOOD;
        entries.remove(entry);
        if (core.getLevel() instanceof ServerLevel level) {
            // Only guards whose entities are loaded lose their mark here. Any others lose it later
            // in guardHome, since their SubCore is no longer owned.
            for (UUID guard : Arrays.asList(entry.brute, entry.barge)) {
                if (guard != null && (Object) level.getEntity(guard) instanceof Entity unit) {
                    unit.getPersistentData().remove(GUARD);
                }
            }
        }
        boostHeart(core);
        core.setChanged();
        return stood;
    }

    /** Set the Heart's health bonus for the standing SubCores. */
    public void boostHeart(CoreBlockEntity core) {
        CoreHeartEntity heart = core.heart();
        if (heart == null) return;
        // The bonus is scaled by the Heart's limit for its hatch and added as a multiple of base
        // health.
        heart.healthModifier(HEART_HEALTH_ID, heartBoost(standing()) / CoreHeartEntity.limit(heart.hatchedIn()),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        ColonyDifficulty.scaleHeart(heart);
    }

    public String status(ServerLevel level) {
        return status(max(), level);
    }

    public String status(CoreBlockEntity core, ServerLevel level) {
        return status(max(core), level);
    }

    private String status(int most, ServerLevel level) {
        StringBuilder out = new StringBuilder(planted() + "/" + most);
        List<String> parts = new ArrayList<>();
        for (Entry e : entries) {
            String side = CoreSubCoreEntity.SIDES[e.side];
            parts.add(switch (e.state) {
                case EGG -> e.carrier == null ? side + " egg at the Core Tree"
                        : !e.taken ? side + " egg being fetched"
                        : side + " egg on its way (" + (e.carrierAt == null ? "?"
                                : String.valueOf((int) Math.sqrt(horizontalSqr(e.carrierAt, e.pos))))
                                + " blocks to go)";
                // Rounds up to whole seconds: 10 ticks left shows 1 s.
                case PLACED -> side + " egg cracking (" + Math.max(0, (CRACK_TICKS - e.crack + 19) / 20) + " s)";
                case GROWING -> side + " growing";
                case STOOD -> (level.getEntity(e.id) instanceof CoreSubCoreEntity sub ? sub.lensLine()
                        : side + " not loaded") + (e.root < rootDepth()
                        ? ", root " + e.root + "/" + rootDepth()
                        : e.cordJoined ? ", joined"
                        : e.cordBlocked ? ", cord blocked" : ", cord " + e.cord.size() + " long");
            });
        }
        if (!parts.isEmpty()) out.append(" (").append(String.join(", ", parts)).append(")");
        return out.toString();
    }

    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry e : entries) {
            CompoundTag line = new CompoundTag();
            line.putUUID("id", e.id);
            line.putInt("side", e.side);
            line.putLong("pos", e.pos.asLong());
            line.putString("state", e.state.name());
            // "stood" is written alongside the state so saves read without a state name still know
            // whether the SubCore stood.
            line.putBoolean("stood", e.state == State.STOOD);
            if (e.carrier != null) line.putUUID("carrier", e.carrier);
            if (e.taken) line.putBoolean("taken", true);
            if (e.carrierAt != null) line.putLong("carrierAt", e.carrierAt.asLong());
            if (e.repicks > 0) line.putInt("repicks", e.repicks);
            if (e.crack > 0) line.putInt("crack", e.crack);
            if (e.root > 0) {
                line.putInt("root", e.root);
                line.putInt("rootCells", e.rootCells);
            }
            // The cord block is also written for a cord that was emptied by backtracking and
            // blocked.
            if (!e.cord.isEmpty() || e.cordBlocked) {
                line.putLongArray("cord", e.cord.toLongArray());
                line.putLongArray("cordSeen", e.cordSeen.toLongArray());
                line.putBoolean("cordJoined", e.cordJoined);
                line.putBoolean("cordBlocked", e.cordBlocked);
                line.putInt("cordEaten", e.cordEaten);
                line.putInt("cordBridged", e.cordBridged);
            }
            if (e.brute != null) line.putUUID("brute", e.brute);
            if (e.barge != null) line.putUUID("barge", e.barge);
            if (e.seen[0] != null) line.putLong("bruteSeen", e.seen[0].asLong());
            if (e.seen[1] != null) line.putLong("bargeSeen", e.seen[1].asLong());
            line.putInt("given", e.given);
            if (e.diedAt[0] >= 0L) line.putLong("bruteDiedAt", e.diedAt[0]);
            if (e.diedAt[1] >= 0L) line.putLong("bargeDiedAt", e.diedAt[1]);
            if (e.mites) line.putBoolean("mites", true);
            list.add(line);
        }
        if (!list.isEmpty()) tag.put("subCores", list);
    }

    public void load(CompoundTag tag) {
        entries.clear();
        // The look-again delay is not saved, so a new egg may be tried right after a load.
        lookAgainAt = 0L;
        for (Tag each : tag.getList("subCores", Tag.TAG_COMPOUND)) {
            CompoundTag line = (CompoundTag) each;
            // Entries past MOST_KEPT are dropped on load.
            if (!line.hasUUID("id") || entries.size() >= MOST_KEPT) continue;
            // Saves without a state name only know whether the SubCore stood.
            State state = line.getBoolean("stood") ? State.STOOD : State.GROWING;
            if (line.contains("state", Tag.TAG_STRING)) {
                try {
                    state = State.valueOf(line.getString("state"));
                } catch (IllegalArgumentException ignored) {
                    // unknown state name: keep the fallback
                }
            }
            // floorMod keeps any saved side inside SIDES, even a negative one.
            Entry e = new Entry(line.getUUID("id"), Math.floorMod(line.getInt("side"), SIDES.length),
                    BlockPos.of(line.getLong("pos")), state);
            e.carrier = line.hasUUID("carrier") ? line.getUUID("carrier") : null;
            e.taken = line.getBoolean("taken");
            e.carrierAt = line.contains("carrierAt", Tag.TAG_LONG) ? BlockPos.of(line.getLong("carrierAt")) : null;
            e.repicks = line.getInt("repicks");
            e.crack = line.getInt("crack");
            // The root is clamped so a lowered depth config never leaves it past the last layer.
            e.root = Math.min(rootDepth(), line.getInt("root"));
            e.rootCells = line.getInt("rootCells");
            for (long key : line.getLongArray("cord")) e.cord.add(key);
            for (long key : line.getLongArray("cordSeen")) e.cordSeen.add(key);
            e.cordJoined = line.getBoolean("cordJoined");
            e.cordBlocked = line.getBoolean("cordBlocked");
            e.cordEaten = line.getInt("cordEaten");
            e.cordBridged = line.getInt("cordBridged");
            e.brute = line.hasUUID("brute") ? line.getUUID("brute") : null;
            e.barge = line.hasUUID("barge") ? line.getUUID("barge") : null;
            e.seen[0] = line.contains("bruteSeen", Tag.TAG_LONG) ? BlockPos.of(line.getLong("bruteSeen")) : null;
            e.seen[1] = line.contains("bargeSeen", Tag.TAG_LONG) ? BlockPos.of(line.getLong("bargeSeen")) : null;
            e.given = line.getInt("given");
            e.diedAt[0] = line.contains("bruteDiedAt", Tag.TAG_LONG) ? line.getLong("bruteDiedAt") : -1L;
            e.diedAt[1] = line.contains("bargeDiedAt", Tag.TAG_LONG) ? line.getLong("bargeDiedAt") : -1L;
            e.mites = line.getBoolean("mites");
            entries.add(e);
        }
    }

    /** The middles of a straight cord from {@code from} toward {@code to}, ignoring terrain. */
    public static List<BlockPos> openCord(BlockPos from, BlockPos to) {
        ArrayList<BlockPos> middles = new ArrayList<>();
        BlockPos at = from;
        middles.add(at);
        // Greedy steps through the 26 neighbours, at most 512 of them, stopping within 2.5 blocks
        // of the target. The start is always the first middle.
        for (int step = 0; step < 512 && at.distSqr(to) > 6.25; step++) {
            BlockPos best = at;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos next = at.offset(dx, dy, dz);
                        if (next.distSqr(to) < best.distSqr(to)) best = next;
                    }
                }
            }
            at = best;
            middles.add(at);
        }
        return middles;
    }

    /** The cord cells around one middle. */
    public static List<BlockPos> slice(BlockPos middle) {
        return ball().stream().map(middle::offset).toList();
    }

    public void placeEggForTests(CoreBlockEntity core, ServerLevel level, BlockPos spot) {
        level.setBlock(spot, ModBlocks.SUB_CORE_EGG.defaultBlockState(), 3);
        Entry entry = new Entry(UUID.randomUUID(), sideOf(core.getBlockPos(), spot), spot.immutable(), State.PLACED);
        entries.add(entry);
        core.setChanged();
    }
}
