package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A core's grove: the trees its units plant and harvest. */
public final class ColonyGrove {
    /** Grove planting jobs are known by this target id. */
    public static final ResourceLocation PLANT = ResourceLocation.fromNamespaceAndPath("core_colony", "grove_plant");
    /** Grove harvest jobs are known by this target id. */
    public static final ResourceLocation HARVEST = ResourceLocation.fromNamespaceAndPath("core_colony", "grove_harvest");
    /** Haul jobs that carry the Grafting Root's Core saplings into storage are known by this target id. */
    public static final ResourceLocation CRAFTER_OUTPUT = ResourceLocation.fromNamespaceAndPath("core_colony", "crafter_output");
    /** The grove's spots lie on a ring this far from the Core. */
    private static final int RING = 14;
    /** How many spots the grove has. */
    private static final int SPOTS = 8;
    /** How far around a spot (across) and above it (up) a block still belongs to its tree. */
    private static final int CROWN = 2, TREE_TOP = 12;

    /** A survey of the grove. */
    public record Look(int toPlant) {
    }

    /** The vanilla sapling of the grove's kind; null until the grove is laid out. */
    private @Nullable Item kind;
    /** The spots, in ring order. */
    private final Set<BlockPos> spots = new LinkedHashSet<>();
    private Look look = new Look(0);
    /** What the live planting jobs carried at the last count. */
    private int carried;

    /** Whether the core is growing a grove now. */
    public static boolean growing(CoreBlockEntity core) {
        ColonyGrove grove = core.grove();
        return core.phase().revealed() && grove.kind != null && !grove.spots.isEmpty();
    }

    /**
     * Lays the grove out once the colony is revealed: its kind from the leaves that grow nearest the
     * Core (oak when none), its spots on a ring around the dome, on natural soil.
     */
    public void layOut(CoreBlockEntity core, ServerLevel level) {
        if (kind != null || !core.phase().revealed()) return;
        BlockPos centre = core.getBlockPos();
        Map<Item, Integer> seen = new HashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-16, -4, -16), centre.offset(16, 12, 16))) {
            if (!level.hasChunkAt(pos)) continue;
            Item sapling = saplingOf(level.getBlockState(pos));
            if (sapling != null) seen.merge(sapling, 1, Integer::sum);
        }
        kind = seen.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
                .orElse(Items.OAK_SAPLING);
        for (int i = 0; i < SPOTS; i++) {
            double angle = Math.PI * 2 * i / SPOTS;
            int x = centre.getX() + (int) Math.round(Math.cos(angle) * RING);
            int z = centre.getZ() + (int) Math.round(Math.sin(angle) * RING);
            if (!level.hasChunkAt(new BlockPos(x, centre.getY(), z))) continue;
            BlockPos spot = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (level.getBlockState(spot.below()).is(BlockTags.DIRT)) spots.add(spot);
        }
        core.setChanged();
    }

    /** Looks the grove over again; the look tells how many spots still want a sapling. */
    public Look survey(ServerLevel level) {
        int toPlant = 0;
        for (BlockPos spot : spots) {
            if (level.hasChunkAt(spot) && wants(level, spot)) {
                toPlant++;
            }
        }
        look = new Look(toPlant);
        return look;
    }

    /** Whether the spot wants a sapling: none grows there, no tree stands there, and the soil below is dirt. */
    public static boolean wants(ServerLevel level, BlockPos spot) {
        BlockState state = level.getBlockState(spot);
        // A Core sapling is a sapling block, though not in the saplings tag.
        return !(state.getBlock() instanceof SaplingBlock) && !state.is(BlockTags.LOGS)
                && level.getBlockState(spot.below()).is(BlockTags.DIRT);
    }

    /**
     * Queues the grove's work, one job of each kind open at a time: the Core saplings waiting in the Grafting Root
     * hauled into storage, a stored one planted on a spot that wants one, a tree grown on a spot harvested.
     */
    public void plan(CoreBlockEntity core, ServerLevel level) {
        Item sapling = ColonyCoreSaplings.coreSaplingOf(kind());
        if (!growing(core) || sapling == null) return;
        CoreCrafterBlockEntity root = core.crafterForRebuilds();
        if (root != null && root.outputHeld(sapling) > 0 && noneOpen(core, CRAFTER_OUTPUT)) {
            core.addGroveJob(job(core, level, ColonyJobType.HAUL, CRAFTER_OUTPUT, sapling, root.outputHeld(sapling),
                    root.getBlockPos(), "Carry the grove's Core saplings out of the Grafting Root"));
        }
        boolean stored = core.countStored(sapling) > 0;
        for (BlockPos spot : spots) {
            if (!level.hasChunkAt(spot)) continue;
            BlockState state = level.getBlockState(spot);
            if (state.is(BlockTags.LOGS) && noneOpen(core, HARVEST)) {
                core.addGroveJob(job(core, level, ColonyJobType.MINE, HARVEST, state.getBlock().asItem(), 1, spot,
                        "Harvest the grove tree at " + spot.toShortString()));
            } else if (stored && wants(level, spot) && noneOpen(core, PLANT)) {
                core.addGroveJob(job(core, level, ColonyJobType.BUILD, PLANT, sapling, 1, spot,
                        "Plant the grove at " + spot.toShortString()));
            }
        }
    }

    private static boolean noneOpen(CoreBlockEntity core, ResourceLocation target) {
        return core.colonyJobs().stream().noneMatch(job -> target.equals(job.targetId()) && !job.state().isTerminal());
    }

    private static ColonyJob job(CoreBlockEntity core, ServerLevel level, ColonyJobType type, ResourceLocation target,
            Item item, int count, BlockPos at, String why) {
        return ColonyJob.builder(UUID.randomUUID(), new ColonyActor(core.coreId(), ColonyActor.Type.CORE), type, count)
                .targetId(target)
                .itemId(BuiltInRegistries.ITEM.getKey(item))
                .destination(at)
                .priority(ColonyJobPriority.DEVELOPMENT)
                .description(why)
                .createdAtTick(level.getGameTime())
                .build();
    }

    /** The logs and leaves of the grove tree standing on the spot. */
    public static List<BlockPos> tree(ServerLevel level, BlockPos spot) {
        List<BlockPos> tree = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(spot.offset(-CROWN, 0, -CROWN), spot.offset(CROWN, TREE_TOP, CROWN))) {
            if (level.getBlockState(pos).is(BlockTags.LOGS) || level.getBlockState(pos).is(BlockTags.LEAVES)) {
                tree.add(pos.immutable());
            }
        }
        return tree;
    }

    /** The vanilla sapling of the grove's kind. */
    public Item kind() {
        return kind == null ? Items.OAK_SAPLING : kind;
    }

    /** The latest survey of the grove. */
    public Look look() {
        return look;
    }

    /** Core saplings that units carry for the grove now: what its live planting jobs hold in transit. */
    public int carried() {
        return carried;
    }

    /** Counts what the live planting jobs of the core carry; called with the survey. */
    public void countCarried(CoreBlockEntity core) {
        int count = 0;
        for (ColonyJob job : core.colonyJobs()) {
            if (isPlantJob(job) && !job.state().isTerminal()) count += job.inTransitCount();
        }
        carried = count;
    }

    /** One status line. */
    public String status() {
        return BuiltInRegistries.ITEM.getKey(kind()).getPath().replace("_sapling", "") + " grove, " + spots.size()
                + " spots, " + look.toPlant() + " to plant, " + carried + " saplings carried";
    }

    /** The grove tree this block belongs to, or null when it is no part of the grove. */
    public @Nullable BlockPos owner(BlockPos pos) {
        for (BlockPos spot : spots) {
            int dy = pos.getY() - spot.getY();
            if (dy >= -1 && dy <= TREE_TOP && Math.abs(pos.getX() - spot.getX()) <= CROWN
                    && Math.abs(pos.getZ() - spot.getZ()) <= CROWN) {
                return spot;
            }
        }
        return null;
    }

    /** The sapling these leaves drop, or null. */
    public static @Nullable Item saplingOf(BlockState leaves) {
        return ColonyRoomTending.saplingOf(leaves);
    }

    /** Whether the job plants the grove. */
    public static boolean isPlantJob(ColonyJob job) {
        return job != null && PLANT.equals(job.targetId());
    }

    /** Whether the job harvests the grove. */
    public static boolean isHarvestJob(ColonyJob job) {
        return job != null && HARVEST.equals(job.targetId());
    }

    /** Whether the job hauls the Grafting Root's output into storage. */
    public static boolean isCarryOut(ColonyJob job) {
        return job != null && job.type() == ColonyJobType.HAUL && CRAFTER_OUTPUT.equals(job.targetId());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (kind != null) tag.putString("kind", BuiltInRegistries.ITEM.getKey(kind).toString());
        tag.putLongArray("spots", spots.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }

    public void load(CompoundTag tag) {
        spots.clear();
        ResourceLocation id = tag.contains("kind") ? ResourceLocation.tryParse(tag.getString("kind")) : null;
        kind = id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
        for (long spot : tag.getLongArray("spots")) spots.add(BlockPos.of(spot));
    }
}
