package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.entity.CoreWormPart;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Awarding the mod's advancements, server-side and per player: from colony phases, standing with
 * the Colony, sightings of its bodies and dome, and the events that hit a player directly.
 */
public final class ColonyAdvancements {
    private ColonyAdvancements() {}

    public static final String GROWTH = "growth";
    public static final String GOOP = "goop";
    public static final String ENEMY = "enemy";
    public static final String NEUTRAL = "neutral";
    public static final String FRIEND = "friend";
    public static final String SHIELDS_UP = "shields_up";
    public static final String BLAST_PROOF = "blast_proof";
    public static final String FINDERS_KEEPERS = "finders_keepers";
    public static final String BLAST_SITE = "blast_site";
    public static final String ASCENSION = "ascension";
    public static final String SOMETHING_FROM_ANOTHER_WORLD = "something_from_another_world";
    public static final List<String> ALL = List.of(
            GROWTH, GOOP, ENEMY, NEUTRAL, FRIEND,
            SHIELDS_UP, BLAST_PROOF, FINDERS_KEEPERS,
            BLAST_SITE, ASCENSION,
            SOMETHING_FROM_ANOTHER_WORLD);

    public static final String CRITERION = "granted";

    public static final String NEW_INFESTATION = "new_infestation";
    public static final String PHASE_ROOTING = "phase_rooting";
    public static final String PHASE_BUDDING = "phase_budding";
    public static final String PHASE_AWAKENING = "phase_awakening";
    public static final String PHASE_REVELATION = "phase_revelation";
    public static final String PHASE_HATCHING = "phase_hatching";
    public static final String PHASE_SPREADING = "phase_spreading";
    public static final String PHASE_SEEDING = "phase_seeding";
    public static final String SEEN_GARDENER = "seen_gardener";
    public static final String SEEN_WORM = "seen_worm";
    public static final String SEEN_MITE = "seen_mite";
    public static final String SEEN_ASCENDED_TREE = "seen_ascended_tree";
    public static final String SEEN_THRALL = "seen_thrall";
    public static final String SEEN_SUBCORE = "seen_subcore";
    public static final String SEEN_VINE = "seen_vine";
    public static final String SEEN_GUARDIAN = "seen_guardian";
    public static final String MADNESS = "madness";
    public static final String SEEDED = "seeded";
    public static final String HEART_HURT = "heart_hurt";
    public static final String VEIN_ANGER = "vein_anger";
    public static final String POD_FOUND = "pod_found";
    public static final String CAPSULE = "capsule";
    public static final List<String> SPINE = List.of(
            PHASE_ROOTING, PHASE_BUDDING, PHASE_AWAKENING,
            PHASE_REVELATION, PHASE_HATCHING, PHASE_SPREADING, PHASE_SEEDING,
            SEEN_GARDENER, SEEN_WORM, SEEN_MITE, SEEN_ASCENDED_TREE, SEEN_THRALL,
            SEEN_SUBCORE, SEEN_VINE, SEEN_GUARDIAN, MADNESS,
            SEEDED, HEART_HURT, VEIN_ANGER, POD_FOUND, CAPSULE);

    public static final int PHASE_RANGE = 200;
    public static final int SEEN_RANGE = 24;
    public static final int SEEN_EVERY = 40;
    public static final int SIGHT_RANGE = 32;
    public static final int SIGHT_EVERY = 20;
    public static final double SIGHT_HALF_ANGLE = 35.0;
    public static final int MOST_SIGHT_LINES = 32;
    public static final int HEARD_RANGE = 128;
    public static final int GROWTH_RANGE = 16;
    public static final double GROWTH_HALF_ANGLE = 45.0;
    public static final int STANDING_RANGE = 128;
    public static final int BLAST_SITE_RANGE = 16;

    public static ResourceLocation id(String name) {
        return ObriRoMod.id(name);
    }

    /**
     * Award one advancement to a player in play. Awarding Friend also records the player's
     * Friend standing in the global reputation.
     */
    public static void award(ServerPlayer player, String name) {
        // Without a server nothing is awarded.
        if (player.getServer() == null) return;
        var holder = player.getServer().getAdvancements().get(id(name));
        if (holder == null) {
            // A missing advancement is logged and skipped, not thrown.
            ObriRoMod.LOGGER.warn("The advancement {} is missing", id(name));
            return;
        }
        if (!player.getAdvancements().getOrStartProgress(holder).isDone()) {
            player.getAdvancements().award(holder, CRITERION);
        }
        // The Friend record is refreshed on every call, even when the advancement was already
        // held.
        if (FRIEND.equals(name)) friend(player.getServer(), player.getUUID());
    }

    /**
     * Whether the player holds the Friend standing. If the player is online the record is
     * updated from their advancement; otherwise the stored record answers.
     */
    public static boolean friend(MinecraftServer server, UUID player) {
        var record = GlobalColonyReputation.get(server);
        if (server.getPlayerList().getPlayer(player) instanceof ServerPlayer online) {
            boolean holds = has(online, FRIEND);
            // While the player is online, the advancement wins and overwrites the stored record,
            // including with false.
            record.setFriend(player, holds);
            return holds;
        }
        return record.friend(player);
    }

    /** Entry sight of the dome: awards the root advancement once. */
    public static void awardRoot(ServerPlayer player) {
        var holder = player.getServer() == null ? null
                : player.getServer().getAdvancements().get(NaturalArrival.ADVANCEMENT);
        if (holder == null) return;
        if (!player.getAdvancements().getOrStartProgress(holder).isDone()) {
            // The root advancement uses its own criterion, not CRITERION.
            player.getAdvancements().award(holder, "arrived");
        }
    }

    /** Phase advancement by phase number; null where a phase has none. */
    public static final List<String> PHASES = Collections.unmodifiableList(Arrays.asList(
            PHASE_ROOTING, null, PHASE_AWAKENING, PHASE_REVELATION,
            PHASE_HATCHING, PHASE_SPREADING, PHASE_SEEDING, null));

    /** The advancement for a colony phase, or null when the phase has none. */
    public static @Nullable String phaseAdvancement(ColonyPhase phase) {
        // Phase numbers are 1-based: 1 maps to index 0 (Rooting), while 2 and 8 map to null.
        // Budding is awarded by sighting the dome shell in sights instead. Numbers outside 1 to 8
        // also give null.
        return phase.number() >= 1 && phase.number() <= PHASES.size() ? PHASES.get(phase.number() - 1) : null;
    }

    /** The colony crossed a phase: award its advancement to every non-spectator close enough. */
    public static void phaseReached(ServerLevel level, CoreBlockEntity core) {
        String name = phaseAdvancement(core.phase());
        if (name == null) return;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            // close enough to have been there when it happened
            if (core.getBlockPos().distToCenterSqr(p.position()) <= 200 * 200) award(p, name);
        }
    }

    /** Gaining the colony's growth effect earns Seeded; gaining insanity earns Madness; its sap, Goop. */
    public static void effectAdded(LivingEntity body, MobEffectInstance effect) {
        if (!(body instanceof ServerPlayer sp)) return;
        // The checks are independent of each other.
        if (effect.getEffect().is(CoreMustGrow.EFFECT)) award(sp, SEEDED);
        if (effect.getEffect().is(ColonyInsanity.EFFECT)) award(sp, MADNESS);
        // Covered in the colony's sap: its acid, or a web's sap that holds.
        if (effect.getEffect().is(AcidicSap.EFFECT) || effect.getEffect().is(AcidicSap.STUCK_EFFECT)) award(sp, GOOP);
    }

    /** Being caught in a guardian's web counts as having seen the guardian. */
    public static void caughtInWeb(ServerPlayer player) {
        if (!has(player, SEEN_GUARDIAN)) award(player, SEEN_GUARDIAN);
    }

    /** A meteor landed: every non-spectator within 128 blocks of the impact earns the award. */
    public static void meteorFell(ServerLevel level, Vec3 impact) {
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            // Measured in three dimensions from the feet, so height counts too.
            if (p.position().distanceToSqr(impact) <= 128 * 128) award(p, SOMETHING_FROM_ANOTHER_WORLD);
        }
    }

    /** A carcass rose as an Ascended Tree: every non-spectator within 24 blocks who has it in sight earns Ascension. */
    public static void treeRose(ServerLevel level, Entity tree) {
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || tree.distanceToSqr(p.getEyePosition()) > SEEN_RANGE * SEEN_RANGE) continue;
            if (p.hasLineOfSight(tree)) award(p, ASCENSION);
        }
    }

    public static void podFound(ServerPlayer player) {
        award(player, POD_FOUND);
    }

    public static void capsuleOpened(ServerPlayer player) {
        award(player, CAPSULE);
    }

    /** A colony bolt hit a player: facing it with a shield earns Shields Up, taking it while
     *  wearing Blast Protection earns Blast Proof. */
    public static void boltHit(LivingEntity target, boolean shield, boolean artillery) {
        if (!(target instanceof ServerPlayer sp)) return;
        if (shield) award(sp, SHIELDS_UP);
        if (artillery) {
            // Both lookups throw if Blast Protection is missing from the registry. Any level of it
            // counts.
            var reg = sp.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            Holder.Reference<Enchantment> blast = reg.getHolderOrThrow(Enchantments.BLAST_PROTECTION);
            if (EnchantmentHelper.getEnchantmentLevel(blast, sp) > 0) {
                award(sp, BLAST_PROOF);
            }
        }
    }

    /** Periodic checks: sightings per player, then phase, proximity and standing per core. */
    public static void tick(ServerLevel level) {
        long t = level.getGameTime();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            // Adding the entity id staggers players across ticks, so each player's 40-tick scan
            // falls on a different tick instead of all on the same one.
            if ((t + p.getId()) % 40L == 0) seen(level, p);
            if ((t + p.getId()) % 20L == 0) sights(level, p);
        }
        // Core checks run once a second, on the same tick for every player.
        if (t % 20 != 0) return;
        List<CoreBlockEntity> cores = LoadedCoreIndex.loaded(level);
        // With no loaded cores, the per-core pass is skipped.
        if (cores.isEmpty()) return;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            for (CoreBlockEntity core : cores) {
                // Distance from the core block's centre to the player's feet.
                double d = Math.sqrt(core.getBlockPos().distToCenterSqr(p.position()));
                // finished colonies stop handing out phase credit for bare proximity
                String phase = phaseAdvancement(core.phase());
                // Proximity awards repeat every second, but award skips advancements already done.
                if (phase != null && d <= 200 && !core.colonyOver()) award(p, phase);
                // Beyond 128 blocks, only phase credit applies.
                if (d > 128) continue;
                // Blast Site is checked before the colonyOver test, so a finished colony still
                // awards it within 16 blocks.
                if (core.crashSite() && d <= 16) award(p, BLAST_SITE);
                // standing awards need a living colony
                if (core.colonyOver()) continue;
                ColonyStanding standing = core.standing();
                ColonyStanding.Standing s = standing.standing(core, p);
                if (s == ColonyStanding.Standing.ENEMY) award(p, ENEMY);
                if (s == ColonyStanding.Standing.FRIEND) award(p, FRIEND);
                // time spent near a colony of phase 3 or later, without standing either way,
                // counts toward Neutral
                if (core.phase().number() >= 3 && d <= 32 && !p.isCreative()
                        && (s == ColonyStanding.Standing.NONE || s == ColonyStanding.Standing.NEUTRAL)) {
                    // The credit of 20 equals the interval between these passes. Players in
                    // creative mode, or with Enemy or Friend standing, gain none.
                    standing.nearFor(core, p.getUUID(), 20);
                }
                // These are checked on every pass whatever the current standing, within 128 blocks
                // of a living colony.
                if (standing.neutralEarned(p.getUUID())) award(p, NEUTRAL);
                if (standing.settleOwed(core, p.getUUID())) award(p, FINDERS_KEEPERS);
            }
        }
    }

    /** Which seen_* advancement an entity counts for, or null. */
    @Nullable
    private static String seenKind(Entity e) {
        if (e instanceof CoreWorkerEntity || e instanceof CoreBargeEntity || e instanceof CoreBruteEntity) return SEEN_GARDENER;
        if (e instanceof CoreWormEntity || e instanceof CoreWormPart) return SEEN_WORM;
        if (e instanceof CoreMiteEntity) return SEEN_MITE;
        if (e instanceof InfectedCarcassEntity) return SEEN_ASCENDED_TREE;
        if (e instanceof CoreSubCoreEntity) return SEEN_SUBCORE;
        if (ColonyThralls.is(e)) return SEEN_THRALL;
        return null;
    }

    private static final List<String> SEEN_KINDS = List.of(SEEN_GARDENER, SEEN_WORM,
            SEEN_MITE, SEEN_ASCENDED_TREE, SEEN_SUBCORE, SEEN_THRALL);

    public static void seen(ServerLevel level, ServerPlayer p) {
        Set<String> owed = new HashSet<>();
        // The owed set lets the entity scan be skipped once every kind is held, and lets it stop
        // as soon as the last owed kind is found.
        for (String kind : SEEN_KINDS) if (!has(p, kind)) owed.add(kind);
        if (!owed.isEmpty()) {
            double range2 = 24 * 24;
            // The player is excluded from the search.
            for (Entity e : level.getEntities(p, p.getBoundingBox().inflate(24), Entity::isAlive)) {
                if (owed.isEmpty()) break;
                String kind = seenKind(e);
                // The search box is a cube, so its corners reach past 24 blocks. This distance
                // test keeps only the sphere, measured from the eyes.
                if (kind == null || !owed.contains(kind) || e.isInvisible()
                        || e.distanceToSqr(p.getEyePosition()) > range2) continue;
                // seen through walls is not seen
                if (!p.hasLineOfSight(e)) continue;
                award(p, kind);
                owed.remove(kind);
            }
        }
        // The entry-sight scan runs only until the player holds New Infestation.
        if (has(p, NEW_INFESTATION)) return;
        // entry sight: a clear view of a core within 24 blocks, looking through the core
        // itself and its shell and mesh
        Vec3 eyes = p.getEyePosition();
        for (CoreBlockEntity core : LoadedCoreIndex.loaded(level)) {
            Vec3 at = Vec3.atCenterOf(core.getBlockPos());
            if (at.distanceToSqr(eyes) > 24 * 24) continue;
            BlockPos corePos = core.getBlockPos();
            // The core block, shell and mesh must be let through. Otherwise the target core, or
            // the dome around it, would block its own sight line. The first core seen awards the
            // root advancement and ends the scan.
            if (clearSight(level, eyes, at, pos -> pos.equals(corePos)
                    || level.getBlockState(pos).is(ModBlocks.CORE_SHELL)
                    || level.getBlockState(pos).is(ModBlocks.CORE_MESH))) { awardRoot(p); return; }
        }
    }

    /** Sightings checked every second: a guardian in view, and the dome shell. */
    public static void sights(ServerLevel level, ServerPlayer p) {
        if (!has(p, SEEN_GUARDIAN)) {
            // The box reaches 32 blocks. seesGuardian then applies the true 32-block distance from
            // the box centre.
            for (CoreGuardianEntity g : level.getEntitiesOfClass(CoreGuardianEntity.class,
                    p.getBoundingBox().inflate(32), Entity::isAlive)) {
                if (seesGuardian(p, g)) { award(p, SEEN_GUARDIAN); break; }
            }
        }
        // The advancement is checked first so the costly shell traces stop once Budding is held.
        if (!has(p, PHASE_BUDDING) && seesShell(level, p)) award(p, PHASE_BUDDING);
    }

    /** In the player's view cone: within 35 degrees of where they look. */
    public static boolean inView(ServerPlayer p, Vec3 point) {
        Vec3 to = point.subtract(p.getEyePosition());
        // With the point at the eye there is no direction to normalise, so it counts as in view.
        if (to.lengthSqr() < 1.0e-6) return true;
        // cos 35 degrees is about 0.819. The dot product of two unit vectors must reach it.
        return p.getViewVector(1.0f).dot(to.normalize()) >= Math.cos(Math.toRadians(35.0));
    }

    /** A guardian counts as seen only while alive, visible, not lying in wait, within 32 blocks,
     *  in view and in line of sight. */
    public static boolean seesGuardian(ServerPlayer p, CoreGuardianEntity g) {
        // A guardian lying in wait counts as unseen even when it is in plain view.
        if (!g.isAlive() || g.lyingInWait() || g.isInvisible()) return false;
        Vec3 center = g.getBoundingBox().getCenter();
        if (center.distanceToSqr(p.getEyePosition()) > 32 * 32) return false;
        return inView(p, center) && p.hasLineOfSight(g);
    }

    /** The blocks the dome is made of. */
    private static boolean domeBlock(BlockState s) {
        return s.is(ModBlocks.CORE_SHELL) || s.is(ModBlocks.GLOW_POD) || s.is(ModBlocks.CORE_MESH);
    }

    // Dome wall cells per core position, cached; the cache is cleared once it grows past 64 entries.
    private static final Map<BlockPos, List<BlockPos>> SHELL_CELLS = new HashMap<>();

    private static List<BlockPos> shellCells(BlockPos core) {
        // The cache is bounded by clearing it outright. It holds at most 65 entries, and after a
        // clear the cells are rebuilt on demand.
        if (SHELL_CELLS.size() > 64) SHELL_CELLS.clear();
        // The key is made immutable so a mutable position passed in cannot change under the map.
        return SHELL_CELLS.computeIfAbsent(core.immutable(), ColonyDome::wallCells);
    }

    /** Whether the player sees a dome block: in view, within 32 blocks, with line of sight
     *  through everything but the dome itself. Only the nearest thirty-two candidates are traced. */
    public static boolean seesShell(ServerLevel level, ServerPlayer p) {
        Vec3 eyes = p.getEyePosition();
        double range2 = 32 * 32;
        double standoff = 42.0;
        List<BlockPos> near = new ArrayList<>();
        for (CoreBlockEntity c : LoadedCoreIndex.loaded(level)) {
            // Cores whose centre is beyond 42 blocks from the eyes are skipped before their wall
            // cells are walked. Each cell must still be within 32.
            if (Vec3.atCenterOf(c.getBlockPos()).distanceToSqr(eyes) > standoff * standoff) continue;
            for (BlockPos s : shellCells(c.getBlockPos())) {
                Vec3 at = Vec3.atCenterOf(s);
                if (at.distanceToSqr(eyes) > range2) continue;
                if (level.isLoaded(s) && inView(p, at) && domeBlock(level.getBlockState(s))) near.add(s);
            }
        }
        // Nearest first, so the cap below keeps the closest cells, which are the likeliest to have
        // a clear line.
        near.sort(Comparator.comparingDouble(s -> Vec3.atCenterOf(s).distanceToSqr(eyes)));
        // At most 32 traces per check, however many candidate cells there are.
        for (int i = 0; i < Math.min(32, near.size()); i++) {
            if (clearSight(level, eyes, Vec3.atCenterOf(near.get(i)),
                    pos -> domeBlock(level.getBlockState(pos)))) return true;
        }
        return false;
    }

    /** Straight-line sight through any blocks but the allowed ones; unloaded blocks block. */
    public static boolean clearSight(Level level, Vec3 from, Vec3 to,
            Predicate<BlockPos> allow) {
        Boolean blocked = BlockGetter.traverseBlocks(from, to, level, (level2, pos) -> {
            if (allow.test(pos)) return null;
            // Unloaded blocks count as blocking, so sight never passes through ungenerated or
            // unloaded terrain.
            if (!level2.isLoaded(pos)) return Boolean.TRUE;
            BlockState state = level2.getBlockState(pos);
            VoxelShape shape = state.getVisualShape(level2, pos, CollisionContext.empty());
            // Only the visual shape is tested against the segment. A partial block blocks only
            // where the line really crosses its shape, and blocks with an empty visual shape let
            // sight through.
            if (!shape.isEmpty() && shape.clip(from, to, pos) != null) return Boolean.TRUE;
            return null;
        }, context -> Boolean.FALSE);
        // traverseBlocks stops at the first non-null answer and otherwise returns the fail value,
        // FALSE. So a ray that nothing stops counts as clear, and a zero-length ray (from equal to
        // to) is also clear.
        return !blocked;
    }

    /** Whether the player currently holds the advancement. */
    public static boolean has(ServerPlayer p, String name) {
        var holder = p.getServer() == null ? null
                : p.getServer().getAdvancements().get(id(name));
        return holder != null && p.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /** A growth burst: players within 16 blocks of {@code origin} who look toward {@code core}
     *  (45 degree half-angle) with clear sight from the eye earn Growth. */
    public static void growthBurst(ServerLevel level, Vec3 origin, Vec3 core) {
        for (ServerPlayer p : level.players()) {
            // Measured from the feet, not the eyes.
            if (p.isSpectator() || p.position().distanceTo(origin) > 16) continue;
            if (!looksToward(p, core)) continue;
            if (!clearSight(level, p.getEyePosition(), core, pos -> false)) continue;
            award(p, GROWTH);
        }
    }

    public static boolean looksToward(ServerPlayer p, Vec3 origin) {
        Vec3 to = origin.subtract(p.getEyePosition());
        if (to.lengthSqr() < 1.0e-6) return true;
        // cos 45 degrees is about 0.707, a wider cone than inView's 35 degrees.
        return p.getViewVector(1.0f).dot(to.normalize()) >= Math.cos(Math.toRadians(45));
    }
}
