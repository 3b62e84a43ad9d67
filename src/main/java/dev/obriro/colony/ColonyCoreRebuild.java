package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rebuilding a dead Core: while its colony is counting down, the Core's memory is kept at its Grafting
 * Root, and if that memory holds enough biomass a Worker of the colony walks there and sets the Core
 * back up from it.
 */
public final class ColonyCoreRebuild {
    /** How close to the Grafting Root a Worker has to stand to rebuild. */
    static final double REACH = 3.0;

    /** How long a Worker counts as rebuilding after its last step toward it. */
    static final long REBUILDING_TICKS = 40;

    private ColonyCoreRebuild() {}

    /** Workers on their way to rebuild, and until when. Weak, so a dead unit drops out. */
    private static final Map<Mob, Long> REBUILDERS = new WeakHashMap<>();

    /** Cores whose rebuild trip was already logged once. */
    private static final Set<UUID> LOGGED = new HashSet<>();

    /**
     * What the first rebuild at this phase costs, in tenths of biomass.
     */
    public static long cost(int phase) {
        return cost(phase, 0);
    }

    /**
     * What the next rebuild costs, in tenths of biomass: the per-phase price times the phase, compounded
     * by {@link ColonyConfig#CORE_REBUILD_GROWTH} for every rebuild the Core has already had.
     */
    public static long cost(int phase, int rebuildsBefore) {
        // Growth under 1 is raised to 1, so the price never drops with later rebuilds.
        double growth = Math.max(1.0, ColonyConfig.get(ColonyConfig.CORE_REBUILD_GROWTH));
        // A phase under 1 counts as 1, and a negative rebuild count as 0. For example, 500 tenths
        // per phase at phase 3, growth 1.5 and 2 earlier rebuilds comes to 500 * 3 * 2.25 = 3375
        // tenths.
        double price = (double) ColonyConfig.tenths(ColonyConfig.CORE_REBUILD_BIOMASS_PER_PHASE)
                * Math.max(1, phase) * Math.pow(growth, Math.max(0, rebuildsBefore));
        // Capped so the compounding price stays a sane long.
        return Math.round(Math.min(price, 1e10));
    }

    /**
     * What rebuilding the Core with this saved memory costs.
     */
    public static long cost(CompoundTag memory) {
        return cost(phase(memory).number(), rebuildsBefore(memory));
    }

    private static ColonyPhase phase(CompoundTag memory) {
        try {
            // A missing key also reads as HATCHING.
            if (memory.contains("phase")) {
                return ColonyPhase.valueOf(memory.getString("phase"));
            }
        } catch (IllegalArgumentException ignored) {
            // an unknown phase reads as the youngest.
        }
        return ColonyPhase.HATCHING;
    }

    public static int rebuildsBefore(CompoundTag memory) {
        return Math.max(0, memory.getInt("rebuilds"));
    }

    /**
     * The price as shown to players, with which rebuild this would be.
     */
    public static String price(CompoundTag memory) {
        return ColonyBiomass.grouped(cost(memory)) + " biomass (its " + ordinal(rebuildsBefore(memory) + 1)
                + " rebuild)";
    }

    /** An English ordinal: 1st, 2nd, 3rd, 4th, 11th, 21st. */
    static String ordinal(int n) {
        // 11 to 13 take "th" in every hundred: 111th, 112th, 113th, but 121st.
        int two = n % 100;
        String suffix = (two >= 11 && two <= 13) ? "th" : switch (n % 10) {
            case 1 -> "st";
            case 2 -> "nd";
            case 3 -> "rd";
            default -> "th";
        };
        return n + suffix;
    }

    /** Whether this unit is currently on a rebuild. */
    public static boolean rebuilding(Mob unit) {
        Long until = REBUILDERS.get(unit);
        // Lapses on its own REBUILDING_TICKS after the last step that renewed it, even while the
        // entry is still in the map.
        return until != null && until >= unit.level().getGameTime();
    }

    /**
     * For a Core whose colony is over and still counting down, keeps the Core's memory at its Grafting
     * Root, and logs whether that memory is enough for a rebuild.
     */
    public static void keep(ServerLevel level, CoreBlockEntity core) {
        UUID id = core.coreId();
        long now = level.getGameTime();
        if (!core.colonyOver()) {
            return;
        }
        // Only while the death line counts down and is not yet over.
        if (ColonyWithering.get(level).death(id).filter(death -> death.counting() && !death.over(now)).isEmpty()) {
            return;
        }
        BlockPos spot = core.coreCrafterSpot();
        if (!level.hasChunkAt(spot) || !(level.getBlockEntity(spot) instanceof CoreCrafterBlockEntity crafter)) {
            ObriRoMod.LOGGER.info("Core at {}: its egg was broken and it has no {}: no Worker can rebuild it",
                    core.getBlockPos().toShortString(), "Grafting Root");
            return;
        }
        // Saved afresh on every call, so the Root holds the Core's latest state.
        CompoundTag memory = core.saveWithoutMetadata();
        crafter.keepDeadCore(id, memory);
        long biomass = CoreCrafterBlockEntity.biomassTenths(memory);
        // Biomass and cost are both in tenths, with the rebuild count taken from the memory
        // itself.
        ObriRoMod.LOGGER.info("Core at {}: its {} at {} keeps its memory (biomass {}): {}",
                core.getBlockPos().toShortString(), "Grafting Root",
                spot.toShortString(), ColonyBiomass.whole(biomass),
                biomass >= cost(memory) ? "a Worker of the colony can rebuild it for " + price(memory)
                        : "under the " + price(memory) + " a rebuild needs: no rebuild, its units die out");
    }

    /**
     * One step of a Worker of a dead colony. Returns true while this unit is busy rebuilding the Core
     * (walking to the Grafting Root, or rebuilding there), false when there is nothing it can rebuild.
     */
    public static boolean step(CoreWorkerEntity worker, ServerLevel level) {
        UUID id = worker.obriRo$getCoreId();
        BlockPos corePos = worker.obriRo$getCorePos();
        long now = level.getGameTime();
        ColonyWithering.Death death = ColonyWithering.get(level).death(id)
                .filter(line -> line.counting() && !line.over(now)).orElse(null);
        // A withering Worker never rebuilds. death.core() is the dead Core's position.
        CoreCrafterBlockEntity crafter = death != null && !ColonyWithering.withering(worker)
                ? crafter(level, death.core(), id) : null;
        CompoundTag memory = crafter == null ? null : crafter.deadCore(id);
        // With no memory, too little biomass or no home position, the unit leaves the rebuilders
        // and step returns false.
        if (memory == null || CoreCrafterBlockEntity.biomassTenths(memory) < cost(memory) || corePos == null) {
            REBUILDERS.remove(worker);
            return false;
        }
        // Renewed on every busy step, so rebuilding() stays true only while steps keep coming.
        REBUILDERS.put(worker, now + REBUILDING_TICKS);
        if (worker.getTarget() != null) {
            worker.setTarget(null);
        }

        BlockPos at = crafter.getBlockPos();
        // add fails after the first time, so each Core's trip is logged once until a rebuild
        // succeeds.
        if (LOGGED.add(id)) {
            ObriRoMod.LOGGER.info("The dead colony of the Core at {}: a Worker sets off to rebuild it at its {} at {} for {}",
                    death.core().toShortString(), "Grafting Root",
                    at.toShortString(), price(memory));
        }

        // Within 3 blocks of the Root's block centre, compared squared.
        if (worker.distanceToSqr(Vec3.atCenterOf(at)) > REACH * REACH) {
            UnitMind.think(worker, "Its heart died: going to the Grafting Root to rebuild the Core for "
                    + price(memory), at);
            CoreMovement.moveToWorkPosition(worker, at);
            return true;
        }
        worker.getLookControl().setLookAt(Vec3.atCenterOf(at));
        worker.swing(InteractionHand.MAIN_HAND);
        // A failed rebuild still returns true, so the Worker stays at the Root and tries again on
        // each step.
        if (!rebuild(level, crafter, id, death.core())) {
            UnitMind.think(worker, "Its heart died: the Core's spot is taken, it cannot rebuild the Core", death.core());
        }
        return true;
    }

    /**
     * The {@link CoreCrafterBlockEntity} holding this Core's memory, looked for at the two spots beside
     * the Core's position, or null.
     */
    @Nullable
    static CoreCrafterBlockEntity crafter(ServerLevel level, BlockPos core, UUID id) {
        // Only two spots are checked: 3 blocks toward negative z and 2 toward positive z. A spot
        // counts only if it holds this Core's memory.
        for (BlockPos spot : new BlockPos[] {core.offset(0, 0, -3), core.offset(0, 0, 2)}) {
            if (level.hasChunkAt(spot) && level.getBlockEntity(spot) instanceof CoreCrafterBlockEntity crafter
                    && crafter.deadCore(id) != null) {
                return crafter;
            }
        }
        return null;
    }

    /**
     * The rebuild itself: places the Core back at its spot, loads it from the kept memory and lets the
     * crafter forget it. Returns false if the spot is taken or the colony is no longer counting down.
     */
    static boolean rebuild(ServerLevel level, CoreCrafterBlockEntity crafter, UUID id, BlockPos pos) {
        CompoundTag memory = crafter.deadCore(id);
        BlockState there = level.getBlockState(pos);
        if (memory == null || !(there.isAir() || there.canBeReplaced())) {
            return false;
        }
        // Checked again here, since the death line may have stopped counting after step read it.
        if (ColonyWithering.get(level).death(id).filter(ColonyWithering.Death::counting).isEmpty()) {
            return false;
        }
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(pos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 5), 3);
        if (!(level.getBlockEntity(pos) instanceof CoreBlockEntity core)) {
            ObriRoMod.LOGGER.warn("The dead colony of the Core at {}: its Core block could not be set back",
                    pos.toShortString());
            return false;
        }
        ColonyWithering.Death line = ColonyWithering.rebuilt(level, id).orElse(null);
        if (line == null) {
            return false;
        }

        // Cost and price are read from the kept memory before it is loaded.
        long cost = cost(memory);
        String price = price(memory);
        core.load(memory);
        // The memory now lives in the Core again; the crafter must not keep a second copy.
        crafter.forgetDeadCore();
        // A later death of the same Core logs its trip again.
        LOGGED.remove(id);
        core.rebuilt(level, cost, line.lostSubCores());
        ObriRoMod.LOGGER.info("Core at {}: a Worker rebuilt it at its {} for {} (its id {} kept, {} SubCore(s) lost since its egg broke left off): its heart breaks out",
                pos.toShortString(), "Grafting Root", price, id, line.lostSubCores().size());
        return true;
    }
}
