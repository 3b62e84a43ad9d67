package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Rebuilds the colony's lost bodies from phase two on, paid in items, xp and biomass.
 *  Once the phase is revealed, rebuilds go through the Grafting Root crafter. */
public final class ColonyReinforcements {
    /**
     * The crafter grid holds 25 slots.
     */
    public static final int CRAFTER_GRID = 5 * 5;

    public enum Kind { BRUTE, BARGE, CORE_TURRET, ROOF_TURRET, WORKER }

    public record Cost(Item item, int count) { }

    public static final Map<Kind, List<Cost>> COSTS = Map.of(
            Kind.BRUTE,       List.of(new Cost(Items.COBBLESTONE, 20), new Cost(Items.STICK, 5)),
            Kind.BARGE,       List.of(new Cost(Items.COBBLESTONE, 16), new Cost(Items.STICK, 6)),
            Kind.CORE_TURRET, List.of(new Cost(Items.COBBLESTONE, 16)),
            Kind.ROOF_TURRET, List.of(new Cost(Items.COBBLESTONE, 16)),
            Kind.WORKER,      List.of(new Cost(Items.COBBLESTONE, 12), new Cost(Items.STICK, 4)));
    /** Extra xp a turret rebuild costs. */
    public static final int TURRET_XP = 10;
    /** Xp every rebuild costs. */
    public static final int REZ_XP = 1;
    /**
     * This is the same text that tick sets when a crafter is required but none is found.
     */
    public static final String WAITS_FOR_CRAFTER = "waits for the Grafting Root (still growing)";

    private Kind building;
    /**
     * Holds only positive counts, because every decrement removes the entry when it would reach
     * zero.
     */
    private final EnumMap<Kind, Integer> lost = new EnumMap<>(Kind.class);
    // Roles of lost workers, oldest first, handed to their rebuilds.
    private final ArrayDeque<WorkerRole> lostRoles = new ArrayDeque<>();
    /**
     * Reset on every tick, so the status never shows stale text.
     */
    private String waiting = "";

    /** Total xp of a rebuild: the turret share plus the base cost. */
    public static int xpCost(Kind kind) {
        // A turret rebuild costs 10 + 1 = 11 xp, and every other kind costs 1.
        return (turret(kind) ? TURRET_XP : 0) + REZ_XP;
    }

    // ---- deaths --------------------------------------------------------------

    /** Records a unit's death; a lost worker's role is remembered for its rebuild. */
    public void died(CoreBlockEntity core, Entity dropped) {
        // A role is recorded only when the owed count actually rose. This keeps roles in step with
        // owed workers when a death is capped or ignored.
        int beforeWorkers = lost.getOrDefault(Kind.WORKER, 0);
        died(core, dropped.getType(), dropped.blockPosition());
        if (dropped instanceof CoreWorkerEntity worker
                && lost.getOrDefault(Kind.WORKER, 0) > beforeWorkers) {
            lostRoles.addLast(worker.role());
        }
    }

    /** Records a death by entity type and position. */
    public void died(CoreBlockEntity core, EntityType<?> type, BlockPos where) {
        // Deaths before phase two are dropped entirely, not saved for later.
        if (core.phase().number() < 2) return; // no rebuilds before phase two
        Kind kind = type == ModEntities.BRUTE ? Kind.BRUTE
                : type == ModEntities.BARGE ? Kind.BARGE
                : type == ModEntities.TURRET ? turretKind(core, where)
                : type == ModEntities.WORKER ? Kind.WORKER : null;
        if (kind == null) return;
        lost.merge(kind, 1, Integer::sum);
        // Never owe more than the colony starts with.
        lost.computeIfPresent(kind, (k, n) -> Math.min(n, starting(core, k)));
        if (lost.getOrDefault(kind, 0) == 0) lost.remove(kind);
        core.setChanged();
    }

    /** Turrets close above the Core are core turrets; the others are roof turrets. */
    private static Kind turretKind(CoreBlockEntity core, BlockPos where) {
        // For example, a turret at Core + (1, 2, 0) is 1 + 1 = 2 from the block above, so it
        // counts as a core turret.
        return where.distManhattan(core.getBlockPos().above()) <= 2 ? Kind.CORE_TURRET : Kind.ROOF_TURRET;
    }

    /** Settles one owed body of this kind that came back; workers also hand back the
     *  oldest lost role. */
    public WorkerRole returned(Kind kind) {
        // When nothing is owed, no role is taken from the queue.
        if (lost.getOrDefault(kind, 0) <= 0) return null;
        lost.computeIfPresent(kind, (k, n) -> n > 1 ? n - 1 : null);
        // Gives null when fewer roles were recorded than workers owed.
        return kind == Kind.WORKER ? lostRoles.pollFirst() : null;
    }

    public int owed(Kind kind) { return lost.getOrDefault(kind, 0); }
    public boolean owes(Kind kind) { return owed(kind) > 0; }

    /** Drops any owed core turret. */
    public void forgetCoreTurret(CoreBlockEntity core) {
        // remove returns null when the kind was absent, so the Core is marked changed only on a
        // real change.
        if (lost.remove(Kind.CORE_TURRET) != null) core.setChanged();
    }

    /** Biomass a turret rebuild costs, in tenths. */
    public static long turretBiomass() {
        return ColonyConfig.tenths(ColonyConfig.TURRET_REBUILD_BIOMASS);
    }
    private static boolean turret(Kind kind) {
        return kind == Kind.CORE_TURRET || kind == Kind.ROOF_TURRET;
    }

    // ---- the phase's natural acquisition --------------------------------------

    /** How many bodies of a kind the colony has in a phase. */
    public static int starting(ColonyPhase phase, Kind kind) {
        return switch (kind) {
            // Each phase adds its own workers to the earlier ones. Phase 3 gives PHASE1 + PHASE2 +
            // PHASE3.
            case WORKER -> ColonyConfig.get(ColonyConfig.PHASE1_WORKERS)
                    + (phase.number() >= 2 ? ColonyConfig.get(ColonyConfig.PHASE2_WORKERS) : 0)
                    + (phase.number() >= 3 ? ColonyConfig.get(ColonyConfig.PHASE3_WORKERS) : 0)
                    + (phase.number() >= 4 ? ColonyConfig.get(ColonyConfig.PHASE4_WORKERS) : 0);
            // Brutes number 1 in phase one, 2 in phases two and three, and 2 plus the config value
            // from phase four on.
            case BRUTE -> phase.number() >= 4
                    ? 2 + ColonyConfig.get(ColonyConfig.PHASE4_BRUTES)
                    : (phase.number() >= 2 ? 2 : 1);
            case BARGE -> phase.number() >= 4
                    ? 1 + ColonyConfig.get(ColonyConfig.PHASE4_BARGES) : 1;
            case CORE_TURRET, ROOF_TURRET -> 1;
        };
    }

    /** The phase's bodies plus the Core's extra ones; none for a core turret the Core
     *  does not allow. */
    public static int starting(CoreBlockEntity core, Kind kind) {
        // Returning 0 here makes the cap in died clear any owed core turret.
        if (kind == Kind.CORE_TURRET && !core.coreTurretAllowed()) return 0;
        return starting(core.phase(), kind) + core.heartExtra(kind);
    }

    // ---- status & persistence ---------------------------------------------------

    public String status() {
        // Nothing is shown while nothing is owed, even if waiting holds text.
        if (lost.isEmpty()) return "";
        List<String> owed = new ArrayList<>();
        lost.forEach((kind, n) -> owed.add(n + " " + name(kind)));
        return "owed a rebuild: " + String.join(", ", owed)
                + (waiting.isEmpty() ? "" : " (" + waiting + ")");
    }

    private static String name(Kind kind) {
        return switch (kind) {
            case BRUTE -> "Brute Guard";
            case BARGE -> "Scout Guard";
            case CORE_TURRET -> "Seedpod Launcher";
            case ROOF_TURRET -> "roof Seedpod Launcher";
            case WORKER -> "Gardener";
        };
    }

    // ---- the cycle ---------------------------------------------------------------

    public void tick(CoreBlockEntity core, ServerLevel level) {
        if (core.phase().number() < 2) return;

        // Only load sets building, and the saved build is spawned here without being paid for
        // again.
        if (building != null) {
            finish(core, level, building);
            building = null;
            core.setChanged();
        }

        // Pick an owed kind, preferring one that can be born now.
        Kind want = lost.entrySet().stream()
                .filter(en -> en.getValue() > 0)
                .map(Map.Entry::getKey)
                .min(Comparator.comparingInt(kind ->
                        bornNow(core, kind) ? 0 : 1)).orElse(null);
        waiting = "";
        if (want == null) return;

        // Once revealed, the rebuild is made by the Grafting Root crafter.
        boolean mustCraft = core.phase().revealed();
        CoreCrafterBlockEntity crafter = mustCraft ? core.crafterForRebuilds() : null;
        if (mustCraft && crafter == null) {
            waiting = "waits for the Grafting Root (still growing)";
            return;
        }
        if (mustCraft) waiting = "made by the Grafting Root";

        // Check the materials; missing ones are hauled to the crafter.
        boolean complete = !mustCraft || crafter != null;
        for (Cost cost : COSTS.get(want)) {
            int held = crafter == null ? 0 : crafter.rezHeld(cost.item());
            if (crafter != null) {
                if (held < cost.count()) {
                    complete = false;
                    // Only the shortfall is hauled: needing 20 cobblestone with 12 held asks for
                    // 8.
                    core.haulRebuildMaterials(level, crafter, cost.item(), cost.count() - held);
                }
            } else if (core.countStored(cost.item()) < cost.count()) {
                complete = false;
            }
        }
        // Materials may already have been hauled, but nothing is spent until the xp and the phase
        // allow the birth.
        if (core.storedXp() < xpCost(want) || !bornNow(core, want)) return;
        if (complete && turret(want)
                && core.biomass().tenths() < turretBiomass() + core.biomassKeptForSubCore()) {
            // The biomass is shown in whole units by integer division of the tenths.
            waiting = "waits for " + turretBiomass() / 10L + " biomass";
            return;
        }
        if (!complete) {
            // Without the materials, biomass pays instead.
            if (!core.spendBiomassBeyondSubCore(ColonyBiomass.unitCost())) return;
        } else {
            if (crafter != null) {
                if (!crafter.useRez(COSTS.get(want))) return;
            }
            else {
                for (Cost cost : COSTS.get(want)) {
                    if (!core.consumeStored(cost.item(), cost.count())) return;
                }
            }
            // Turrets also cost biomass.
            if (turret(want)
                    && !core.spendBiomassBeyondSubCore(turretBiomass())) return;
        }
        // Xp is taken only after every other payment has succeeded.
        core.consumeXp(xpCost(want));
        lost.computeIfPresent(want, (k, n) -> n > 1 ? n - 1 : null);
        finish(core, level, want);
        core.setChanged();
    }

    /** Brutes, barges and workers are not born during incubation. */
    static boolean bornNow(CoreBlockEntity core, Kind kind) {
        return core.phase() != ColonyPhase.INCUBATION
                || (kind != Kind.BRUTE && kind != Kind.BARGE && kind != Kind.WORKER);
    }

    private static void finish(CoreBlockEntity core, ServerLevel level, Kind kind) {
        Entity entity = switch (kind) {
            case BRUTE -> ModEntities.BRUTE.create(level);
            case BARGE -> ModEntities.BARGE.create(level);
            case CORE_TURRET, ROOF_TURRET -> ModEntities.TURRET.create(level);
            case WORKER -> ModEntities.WORKER.create(level);
        };
        if (entity instanceof CoreWorkerEntity worker) {
            // The oldest lost role is taken. Without one, the worker keeps the role it was created
            // with.
            WorkerRole role = core.reinforcements().lostRoles.pollFirst();
            if (role != null) worker.setRole(role);
        }
        // Core turrets spawn on top of the Core, roof turrets on the roof, the rest beside the Core.
        BlockPos at = kind == Kind.CORE_TURRET ? core.getBlockPos().above()
                : kind == Kind.ROOF_TURRET ? core.roofTurretSpot()
                : core.getBlockPos().offset(3, 1, 0);
        core.spawnReinforcement(entity, at);
    }

    // ---- persistence ---------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (building != null) tag.putString("building", building.name());
        lost.forEach((kind, n) -> tag.putInt("lost_" + kind.name(), n));
        if (!lostRoles.isEmpty()) {
            // load splits this text on commas, so the two formats must match.
            tag.putString("lostRoles", String.join(",",
                    lostRoles.stream().map(WorkerRole::name).toList()));
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        building = null;
        lost.clear();
        lostRoles.clear();
        for (String role : tag.getString("lostRoles").split(",")) {
            // Empty pieces are skipped, so an absent list loads no roles.
            if (!role.isEmpty()) lostRoles.addLast(WorkerRole.parse(role));
        }
        for (Kind kind : Kind.values()) {
            // Counts that are zero or negative are not loaded, which keeps the map at positive
            // entries only.
            if (tag.getInt("lost_" + kind.name()) > 0) lost.put(kind, tag.getInt("lost_" + kind.name()));
        }
        // A build in progress is finished on the next tick.
        if (tag.contains("building")) {
            try { building = Kind.valueOf(tag.getString("building")); }
            catch (IllegalArgumentException ignored) { }
        }
    }
}
