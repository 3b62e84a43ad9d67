package dev.obriro.block.entity;

import dev.obriro.block.CoreBlock;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyBedroom;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyClaims;
import dev.obriro.colony.ColonyCoreRebuild;
import dev.obriro.colony.ColonyCoreRoots;
import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.colony.ColonyExploration;
import dev.obriro.colony.ColonyCraftRecipe;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyGiftBlocks;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyLighting;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyMine;
import dev.obriro.colony.ColonyPearlHunt;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhaseSting;
import dev.obriro.colony.ColonyPopulation;
import dev.obriro.colony.ColonyQuarry;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.ColonyResourceSurvey;
import dev.obriro.colony.ColonyRoadNetwork;
import dev.obriro.colony.ColonyRoomGrower;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.ColonyRoomTending;
import dev.obriro.colony.ColonyRoomType;
import dev.obriro.colony.ColonySourceSearches;
import dev.obriro.colony.ColonySporeSpots;
import dev.obriro.colony.ColonyStanding;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.ColonyVeinAnger;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.ColonyWorldSense;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.RoomBounds;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.RoomConstructionState;
import dev.obriro.colony.RoomMaterialPalette;
import dev.obriro.colony.RoomPlacement;
import dev.obriro.colony.StackData;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobQueue;
import dev.obriro.colony.job.ColonyJobState;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModBlockEntities;
import dev.obriro.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Core: the colony's state and its hub. It is itself a container (the Core's own storage) and
 * hands out the colony's parts, jobs, storage and rooms to the rest of the mod.
 */
public class CoreBlockEntity extends BlockEntity implements Container {

    /** Slots of the Core's own storage. */
    public static final int SLOTS = 27;

    /** The pyramids surplus blocks are dumped on, one per material. */
    public enum SpoilKind {
        STONE("Stone"),
        DIRT("Dirt"),
        SAND("Sand"),
        GRAVEL("Gravel");

        private final String label;

        SpoilKind(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** The colony's identity; kept across a rebuild. */
    private UUID coreId = UUID.randomUUID();

    /** True for a Core from an older save, whose unbound bodies may adopt its id. */
    private boolean legacyLinks;

    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
    private long ticksInPhase;
    private boolean crashSite;
    private long phase1Fed;
    private long phase3Fed;
    private long phase3FedEaten;
    private int storedXp;
    private boolean roofTurretInstalled;
    private boolean lanternsIssued;

    /** Angry players by id, with the game time the anger started. */
    private final Map<UUID, Long> angryPlayers = new HashMap<>();

    /** The Core's own storage. */
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    private final ColonyBedroom bedroom = new ColonyBedroom();
    private final ColonyBreaches breaches = new ColonyBreaches();
    private final ColonyClaims claims = new ColonyClaims();
    private final ColonyCrafterUpgrades crafterUpgrades = new ColonyCrafterUpgrades();
    private final ColonyGiftBlocks giftBlocks = new ColonyGiftBlocks();
    private final ColonyMaintenance maintenance = new ColonyMaintenance();
    private final ColonyReinforcements reinforcements = new ColonyReinforcements();
    private ColonyRoadNetwork roadNetwork = new ColonyRoadNetwork();
    private final ColonyRoomSalvage roomSalvage = new ColonyRoomSalvage();
    private final ColonyStockpile stockpile = new ColonyStockpile();
    private final ColonyStructureLoot structureLoot = new ColonyStructureLoot();
    private final ColonySubCores subCores = new ColonySubCores();
    private final ColonyRoomTending tending = new ColonyRoomTending();
    private final ColonyMine colonyMine = new ColonyMine();
    private final ColonyQuarry quarry = new ColonyQuarry();
    private final ColonyStanding standing = new ColonyStanding();
    private final TreeStage treeStage = new TreeStage();
    private final Phase8Creatures phase8Creatures = new Phase8Creatures(this);
    private final Fires fires = new Fires();
    private final GlowPods glowPods = new GlowPods();
    private final Worms worms = new Worms(this);

    /** Ticks in one loaded day. */
    public static final long DAY_TICKS = 24000L;
    /** Key of the biomass tenths in the Core's save; CoreCrafterBlockEntity.biomassTenths reads it. */
    public static final String BIOMASS_KEY = "biomass";
    /** A claim lapses when not renewed for this long. */
    private static final long LEASE_TICKS = 200L;
    /** A job a unit gave up waits this long before another try. */
    private static final long RETRY_TICKS = 200L;
    /** Plans run once a second. */
    private static final int PLAN_EVERY = 20;
    /** Storage counts as recently full this long after it refused an insert. */
    private static final long FULL_MEMORY_TICKS = 1200L;
    /** Biomass (tenths) one item of living matter is worth when digested. */
    private static final long FOOD_TENTHS = 10L;
    /** Ticks an item of food takes to digest, before the difficulty's scale. */
    private static final long DIGEST_TICKS = 200L;
    /** Within this distance (squared) of the Core, inside its dome, a unit is at the Core Tree. */
    private static final double AT_CORE_SQR = 10.0 * 10.0;

    private ColonyJobQueue jobQueue = new ColonyJobQueue();
    private final ColonyBiomass biomass = new ColonyBiomass();
    private final ColonyRoomGrower roomGrower = new ColonyRoomGrower();
    private final ColonyCoreRoots roots = new ColonyCoreRoots();
    private final ColonySporeSpots sporeSpots = new ColonySporeSpots();
    private final ColonyPopulation population = new ColonyPopulation();
    private final ColonyPearlHunt pearlHunt = new ColonyPearlHunt();
    private final ColonyExploration exploration = new ColonyExploration();
    private final ColonyResourceSurvey survey = new ColonyResourceSurvey();
    private final ColonySourceSearches sourceSearches = new ColonySourceSearches();
    private final ColonyInitialSphere initialSphere = new ColonyInitialSphere();
    private final ColonyCarcasses carcasses = new ColonyCarcasses();
    private final ColonyGrove grove = new ColonyGrove();
    private final ColonyTemporaryWays temporaryWays = new ColonyTemporaryWays();
    private final ColonyTendrils tendrils = new ColonyTendrils();
    private final ColonyVeinAnger veinAnger = new ColonyVeinAnger();
    private final ColonyWorldSense worldSense = new ColonyWorldSense();

    /** The colony's rooms. */
    private final List<ColonyRoomProject> rooms = new ArrayList<>();
    /** Blocks placed on the spoil pyramids. */
    private final java.util.Set<BlockPos> spoilPlaced = new java.util.HashSet<>();
    /** Food digesting: each entry is {tenths, game tick it is digested}. */
    private final Deque<long[]> digesting = new ArrayDeque<>();

    private int rebuilds;
    /** Bodies of each kind the phases have granted so far. */
    private final Map<ColonyReinforcements.Kind, Integer> granted = new java.util.EnumMap<>(ColonyReinforcements.Kind.class);
    private boolean hatched;
    @Nullable
    private UUID heartId;
    /** Ticks the Core has been loaded; advanceDaysForDebug moves it on. */
    private long age;
    private long lastFullTick = Long.MIN_VALUE;
    private boolean registered;
    private boolean started;
    private int mineForWork = -1;
    private boolean mineCannotServe;

    public CoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CORE, pos, state);
    }

    // Lifecycle

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            LoadedCoreIndex.register(server, this);
            registered = true;
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (registered && level instanceof ServerLevel server) {
            LoadedCoreIndex.unregister(server, this);
            registered = false;
        }
        SharedStorage.invalidate(this);
    }

    /** The block's server ticker. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, CoreBlockEntity core) {
        if (level instanceof ServerLevel server) {
            core.tick(server, state);
        }
    }

    private void tick(ServerLevel level, BlockState state) {
        if (!registered) {
            LoadedCoreIndex.register(level, this);
            registered = true;
        }
        long now = level.getGameTime();
        if (!started) {
            started = true;
            claims.ensureStart(worldPosition);
            setChanged();
        }
        age++;
        if (colonyOver()) {
            // A dead colony only keeps its chunks and, at its Grafting Root, its memory.
            if (now % PLAN_EVERY == 0) {
                ColonyChunkTickets.look(this, level);
                ColonyCoreRebuild.keep(level, this);
            }
            return;
        }
        ticksInPhase++;
        jobQueue.maintain(now);
        digest(now);
        advancePhase(level);
        showStage(level, state);
        // The colony's own growth, every tick.
        roots.tick(this, level);
        initialSphere.grow(this, level);
        worldSense.sense(level, worldPosition);
        roomGrower.tick(this, level);
        population.tick(this, level);
        breaches.tick(this, level);
        reinforcements.tick(this, level);
        if (hatched) {
            subCores.tick(this, level);
        }
        survey.tick(level, worldPosition, claims);
        // Plans run on the game time's whole seconds, as ColonyLighting's own check expects.
        if (now % PLAN_EVERY != 0) {
            return;
        }
        // Plans and slower looks, once a second.
        dev.obriro.colony.CoreChunkResidency.get(level).ensure(level, this);
        ColonyChunkTickets.look(this, level);
        if (sporeSpots.tick(level)) {
            setChanged();
        }
        forgetOldAnger();
        breathe(level);
        treeStage.grow(this);
        phase8Creatures.tick(level);
        acquire(level);
        planRooms();
        ColonyLighting.tick(this, level);
        maintenance.plan(this);
        giftBlocks.plan(this);
        roomSalvage.plan(this);
        tending.plan(this);
        carcasses.tick(this, level);
        grove.layOut(this, level);
        grove.survey(level);
        grove.countCarried(this);
        grove.plan(this, level);
        ColonyJob way = temporaryWays.nextJob(this);
        if (way != null) {
            addJob(way);
        }
        stockpile.plan(this);
        structureLoot.plan(this);
        crafterUpgrades.plan(this);
        planProduction();
        planFeeding(level);
        pearlHunt.plan(this, level);
        if (hatched) {
            subCores.plan(this, level);
        }
        planMines(level);
        growGraftingRoot(level);
        CoreCrafterBlockEntity crafter = crafterForRebuilds();
        if (crafter != null && phase.revealed()) {
            haulChestIn(crafter, dev.obriro.colony.ColonyInfestedChests.planChest(this, crafter));
            crafter.grow(this);
            dev.obriro.colony.ColonyInfestedChests.grow(level, this, crafter);
        }
    }

    /** From the Revelation on the colony digs: its first mine, then quarry pits. */
    private void planMines(ServerLevel level) {
        if (!phase.revealed()) {
            return;
        }
        if (colonyMine.size() == 0) {
            ColonyMine.Mine first = dev.obriro.colony.ColonyMinePlanner.planFirst(this, level);
            if (first != null) {
                colonyMine.add(first);
                setChanged();
            }
        }
        mineForWork = -1;
        List<ColonyMine.Mine> mines = colonyMine.mines();
        for (int i = 0; i < mines.size(); i++) {
            if (!mines.get(i).blocked()) {
                mineForWork = i;
                break;
            }
        }
        mineCannotServe = !mines.isEmpty() && mineForWork < 0;
        if (quarry.open() == null && hatched) {
            ColonyQuarry.Pit pit = ColonyQuarry.planNext(this, level);
            if (pit != null) {
                quarry.add(pit);
                setChanged();
            }
        }
    }

    /** The block's STAGE follows the phase (0 before the first phase is done). */
    private void showStage(ServerLevel level, BlockState state) {
        if (!(state.getBlock() instanceof CoreBlock)) {
            return;
        }
        int stage = Math.min(8, hatched ? Math.max(5, phase.number()) : phase.number() - 1);
        if (state.getValue(CoreBlock.STAGE) != stage) {
            level.setBlock(worldPosition, state.setValue(CoreBlock.STAGE, stage), 3);
        }
    }

    /** The colony's identity. */
    public UUID coreId() {
        return coreId;
    }

    /** Whether an unbound body with only a position link may adopt this Core's id. */
    public boolean acceptsLegacyLinks() {
        return legacyLinks;
    }

    /** The current phase. */
    public ColonyPhase phase() {
        return phase;
    }

    /** Ticks spent in the current phase. */
    public long ticksInPhase() {
        return ticksInPhase;
    }

    /** Whether the Core came down as a meteor crash. */
    public boolean crashSite() {
        return crashSite;
    }

    /** Marks the Core as come down in a meteor crash; the meteor's landing calls this. */
    public void markCrashSite() {
        crashSite = true;
        setChanged();
    }

    /** Tenths fed during DEVELOPMENT. */
    public long phase1Fed() {
        return phase1Fed;
    }

    /** Tenths delivered during AWAKENING. */
    public long phase3Fed() {
        return phase3Fed;
    }

    /** Tenths of the AWAKENING feed already digested. */
    public long phase3FedEaten() {
        return phase3FedEaten;
    }

    /** Experience points held. */
    public int storedXp() {
        return storedXp;
    }

    /** Removes experience points. */
    public void consumeXp(int points) {
        storedXp = Math.max(0, storedXp - points);
        setChanged();
    }

    /** Adds experience points. */
    public void depositXp(int points) {
        storedXp += points;
        setChanged();
    }

    /** Whether the roof turret was installed. */
    public boolean roofTurretInstalled() {
        return roofTurretInstalled;
    }

    public void markRoofTurretInstalled() {
        roofTurretInstalled = true;
        setChanged();
    }

    /** Whether the lanterns were put into storage (only once). */
    public boolean lanternsIssued() {
        return lanternsIssued;
    }

    public void markLanternsIssued() {
        lanternsIssued = true;
        setChanged();
    }

    /** Angry players by id. */
    public Map<UUID, Long> angryPlayers() {
        return angryPlayers;
    }

    public ColonyBedroom bedroom() {
        return bedroom;
    }

    public ColonyBreaches breaches() {
        return breaches;
    }

    public ColonyClaims claims() {
        return claims;
    }

    /** What the survey has found on the colony's land, item by item. */
    public ColonyResourceSurvey survey() {
        return survey;
    }

    /** The units' recent searches of the survey for a source they could break. */
    public ColonySourceSearches sourceSearches() {
        return sourceSearches;
    }

    public ColonyCrafterUpgrades crafterUpgrades() {
        return crafterUpgrades;
    }

    public ColonyGiftBlocks giftBlocks() {
        return giftBlocks;
    }

    public ColonyMaintenance maintenance() {
        return maintenance;
    }

    public ColonyReinforcements reinforcements() {
        return reinforcements;
    }

    public ColonyRoadNetwork roadNetwork() {
        return roadNetwork;
    }

    public ColonyRoomSalvage roomSalvage() {
        return roomSalvage;
    }

    public ColonyStockpile stockpile() {
        return stockpile;
    }

    public ColonyStructureLoot structureLoot() {
        return structureLoot;
    }

    public ColonySubCores subCores() {
        return subCores;
    }

    public ColonyRoomTending tending() {
        return tending;
    }

    public ColonyMine colonyMine() {
        return colonyMine;
    }

    public ColonyQuarry quarry() {
        return quarry;
    }

    public ColonyStanding standing() {
        return standing;
    }

    public TreeStage treeStage() {
        return treeStage;
    }

    public Phase8Creatures phase8Creatures() {
        return phase8Creatures;
    }

    public Fires fires() {
        return fires;
    }

    public GlowPods glowPods() {
        return glowPods;
    }

    public Worms worms() {
        return worms;
    }

    /** The night hunt for an ender pearl. */
    public ColonyPearlHunt pearlHunt() {
        return pearlHunt;
    }

    // Identity and persistence

    /** Replaces all state with a saved Core's memory, keeping its id. */
    public void load(CompoundTag tag) {
        readState(tag, level == null ? null : level.registryAccess());
        setChanged();
    }

    /** The Core's full save, without the block entity metadata. */
    public CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        writeState(tag, level == null ? null : level.registryAccess());
        return tag;
    }

    /** Pays a rebuild, counts it and drops the SubCores lost since the egg broke. */
    public void rebuilt(ServerLevel level, long costTenths, List<?> lostSubCores) {
        setBiomass(biomass.tenths() - costTenths);
        rebuilds++;
        // The SubCores lost since the egg broke are not part of the colony any more.
        subCores.forgetLost(lostSubCores);
        // The heart breaks out again from the rebuilt Core.
        heartId = null;
        hatched = false;
        hatch(level);
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeState(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readState(tag, registries);
    }

    private void writeState(CompoundTag tag, @Nullable HolderLookup.Provider registries) {
        tag.putUUID("coreId", coreId);
        tag.putString("phase", phase.name());
        tag.putLong("ticksInPhase", ticksInPhase);
        tag.putInt("rebuilds", rebuilds);
        tag.putLong(BIOMASS_KEY, biomass.tenths());
        tag.putLong("phase1Fed", phase1Fed);
        tag.putLong("phase3Fed", phase3Fed);
        tag.putLong("phase3FedEaten", phase3FedEaten);
        tag.putInt("xp", storedXp);
        tag.putBoolean("hatched", hatched);
        if (heartId != null) {
            tag.putUUID("heart", heartId);
        }
        tag.putBoolean("crashSite", crashSite);
        tag.putBoolean("roofTurretInstalled", roofTurretInstalled);
        tag.putBoolean("lanternsIssued", lanternsIssued);
        tag.putBoolean("treeGrown", treeStage.grown);
        tag.putLong("age", age);
        tag.putBoolean("started", started);
        CompoundTag grantedTag = new CompoundTag();
        granted.forEach((kind, count) -> grantedTag.putInt(kind.name(), count));
        tag.put("granted", grantedTag);
        ListTag digest = new ListTag();
        for (long[] food : digesting) {
            CompoundTag entry = new CompoundTag();
            entry.putLongArray("food", food);
            digest.add(entry);
        }
        tag.put("digesting", digest);
        CompoundTag angry = new CompoundTag();
        angryPlayers.forEach((id, since) -> angry.putLong(id.toString(), since));
        tag.put("angry", angry);
        ListTag stored = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) {
                CompoundTag entry = (CompoundTag) items.get(slot).save(registries);
                entry.putByte("Slot", (byte) slot);
                stored.add(entry);
            }
        }
        tag.put("Items", stored);
        ListTag roomTags = new ListTag();
        rooms.forEach(room -> roomTags.add(room.save()));
        tag.put("rooms", roomTags);
        tag.putLongArray("spoilPlaced", spoilPlaced.stream().mapToLong(BlockPos::asLong).toArray());
        jobQueue.saveInto(tag);
        tag.put("claims", claims.save());
        tag.put("mine", colonyMine.save());
        tag.put("quarry", quarry.save());
        tag.put("giftBlocks", giftBlocks.save());
        tag.put("roomSalvage", roomSalvage.save());
        tag.put("structureLoot", structureLoot.save());
        tag.put("standing", standing.save());
        tag.put("reinforcements", reinforcements.save());
        tag.put("maintenance", maintenance.save());
        tag.put("roomGrower", roomGrower.save());
        tag.put("roads", roadNetwork.save());
        tag.put("population", population.save());
        tag.put("initialSphere", initialSphere.save());
        tag.put("carcasses", carcasses.save());
        tag.put("grove", grove.save());
        tag.put("temporaryWays", temporaryWays.save());
        tag.put("tendrils", tendrils.save());
        tag.put("crafterUpgrades", into(crafterUpgrades::save));
        tag.put("stockpile", into(stockpile::save));
        tag.put("subCores", into(subCores::save));
        tag.put("roots", into(roots::save));
        tag.put("sporeSpots", into(sporeSpots::save));
    }

    private static CompoundTag into(java.util.function.Consumer<CompoundTag> save) {
        CompoundTag tag = new CompoundTag();
        save.accept(tag);
        return tag;
    }

    private void readState(CompoundTag tag, @Nullable HolderLookup.Provider registries) {
        // A Core saved without an id is an older one: its unbound bodies may adopt the new id.
        legacyLinks = !tag.hasUUID("coreId");
        if (tag.hasUUID("coreId")) {
            coreId = tag.getUUID("coreId");
        }
        try {
            phase = tag.contains("phase") ? ColonyPhase.valueOf(tag.getString("phase")) : ColonyPhase.DEVELOPMENT;
        } catch (IllegalArgumentException unknown) {
            phase = ColonyPhase.DEVELOPMENT;
        }
        ticksInPhase = tag.getLong("ticksInPhase");
        rebuilds = tag.getInt("rebuilds");
        biomass.set(Math.max(0L, tag.getLong(BIOMASS_KEY)));
        phase1Fed = tag.getLong("phase1Fed");
        phase3Fed = tag.getLong("phase3Fed");
        phase3FedEaten = tag.getLong("phase3FedEaten");
        storedXp = tag.getInt("xp");
        hatched = tag.getBoolean("hatched");
        heartId = tag.hasUUID("heart") ? tag.getUUID("heart") : null;
        crashSite = tag.getBoolean("crashSite");
        roofTurretInstalled = tag.getBoolean("roofTurretInstalled");
        lanternsIssued = tag.getBoolean("lanternsIssued");
        treeStage.grown = tag.getBoolean("treeGrown");
        age = tag.getLong("age");
        started = tag.getBoolean("started");
        granted.clear();
        CompoundTag grantedTag = tag.getCompound("granted");
        for (ColonyReinforcements.Kind kind : ColonyReinforcements.Kind.values()) {
            if (grantedTag.contains(kind.name())) {
                granted.put(kind, grantedTag.getInt(kind.name()));
            }
        }
        digesting.clear();
        for (Tag entry : tag.getList("digesting", Tag.TAG_COMPOUND)) {
            long[] food = ((CompoundTag) entry).getLongArray("food");
            if (food.length == 3) {
                digesting.addLast(food);
            }
        }
        angryPlayers.clear();
        CompoundTag angry = tag.getCompound("angry");
        for (String id : angry.getAllKeys()) {
            angryPlayers.put(UUID.fromString(id), angry.getLong(id));
        }
        items.clear();
        for (Tag entry : tag.getList("Items", Tag.TAG_COMPOUND)) {
            CompoundTag stack = (CompoundTag) entry;
            int slot = stack.getByte("Slot") & 255;
            if (slot < items.size()) {
                items.set(slot, ItemStack.parseOptional(registries, stack));
            }
        }
        rooms.clear();
        for (Tag entry : tag.getList("rooms", Tag.TAG_COMPOUND)) {
            rooms.add(ColonyRoomProject.load((CompoundTag) entry));
        }
        spoilPlaced.clear();
        for (long pos : tag.getLongArray("spoilPlaced")) {
            spoilPlaced.add(BlockPos.of(pos));
        }
        long now = level == null ? 0L : level.getGameTime();
        jobQueue = ColonyJobQueue.loadOrMigrate(tag, new ColonyActor(coreId, ColonyActor.Type.CORE), now);
        claims.load(tag.getCompound("claims"));
        colonyMine.load(tag.getCompound("mine"));
        quarry.load(tag.getCompound("quarry"));
        giftBlocks.load(tag.getCompound("giftBlocks"));
        roomSalvage.load(tag.getCompound("roomSalvage"));
        structureLoot.load(tag.getCompound("structureLoot"));
        standing.load(tag.getCompound("standing"));
        reinforcements.load(tag.getCompound("reinforcements"));
        maintenance.load(tag.contains("maintenance", Tag.TAG_COMPOUND) ? tag.getCompound("maintenance") : null);
        roomGrower.load(tag.getCompound("roomGrower"));
        roadNetwork = ColonyRoadNetwork.load(tag.getCompound("roads"), now);
        population.load(tag.getList("population", Tag.TAG_COMPOUND));
        initialSphere.load(tag.getCompound("initialSphere"));
        carcasses.load(tag.getCompound("carcasses"));
        grove.load(tag.getCompound("grove"));
        temporaryWays.load(tag.getCompound("temporaryWays"));
        tendrils.load(tag.getCompound("tendrils"));
        crafterUpgrades.load(tag.getCompound("crafterUpgrades"));
        stockpile.load(tag.getCompound("stockpile"));
        subCores.load(tag.getCompound("subCores"));
        roots.load(tag.getCompound("roots"));
        sporeSpots.load(tag.getCompound("sporeSpots"));
        SharedStorage.invalidate(this);
    }

    /** Moves the Core into a phase: the sting, the advancement, and what the phase starts. */
    private void enter(ColonyPhase next) {
        boolean changed = next != phase;
        phase = next;
        ticksInPhase = 0;
        setChanged();
        if (!changed || !(level instanceof ServerLevel server)) {
            return;
        }
        if (next.number() >= ColonyPhase.AWAKENING.number() && !roots.growing(this) && roots.next() == 0) {
            roots.start(this, server);
        }
        ColonyPhaseSting.sting(server, worldPosition);
        ColonyAdvancements.phaseReached(server, this);
    }

    /** The Heart breaks out of the Core; false when it could not be made. */
    private boolean hatch(ServerLevel server) {
        CoreHeartEntity heart = ModEntities.HEART.create(server);
        if (heart == null) {
            return false;
        }
        heart.moveTo(worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, 0.0F, 0.0F);
        heart.obriRo$setCorePos(worldPosition);
        heart.obriRo$setCoreId(coreId);
        ColonyDifficulty.scaleHeart(heart);
        if (!server.addFreshEntity(heart)) {
            return false;
        }
        heartId = heart.getUUID();
        hatched = true;
        setChanged();
        return true;
    }

    /** Food whose time has come turns into biomass. */
    private void digest(long now) {
        boolean any = false;
        while (!digesting.isEmpty() && digesting.peekFirst()[1] <= now) {
            long[] food = digesting.pollFirst();
            biomass.set(biomass.tenths() + food[0]);
            if (food[2] == ColonyPhase.AWAKENING.number()) {
                phase3FedEaten += food[0];
            }
            any = true;
        }
        if (any) {
            setChanged();
        }
    }

    /** SubCores the colony plants before it starts seeding. */
    private static int spreadGoal() {
        return Math.max(1, ColonySubCores.max());
    }

    /** Moves on to the next phase once nothing blocks it. */
    private void advancePhase(ServerLevel level) {
        if (phase == ColonyPhase.GUARDIANS || phase == ColonyPhase.HATCHING) {
            return;
        }
        if (nextPhaseBlocker() != null) {
            return;
        }
        ColonyPhase next = ColonyPhase.byNumber(phase.number() + 1);
        if (next == ColonyPhase.HATCHING && !hatched && !hatch(level)) {
            return;
        }
        enter(next);
    }

    /** Description of the haul jobs that bring food to the Core. */
    private static final String FEED_REASON = "Feed the Core";

    private long now() {
        return level == null ? 0L : level.getGameTime();
    }

    private ColonyActor coreActor() {
        return new ColonyActor(coreId, ColonyActor.Type.CORE);
    }

    /** The job actor a unit claims as. */
    private static ColonyActor actorOf(Mob unit) {
        ColonyActor.Type type = unit instanceof CoreBruteEntity ? ColonyActor.Type.BRUTE
                : unit instanceof CoreBargeEntity ? ColonyActor.Type.BARGE
                : unit instanceof CoreTurretEntity ? ColonyActor.Type.TURRET
                : ColonyActor.Type.WORKER;
        return new ColonyActor(unit.getUUID(), type);
    }

    /** Within three blocks of the position's centre. */
    private static boolean near(Mob unit, BlockPos pos) {
        return unit.distanceToSqr(Vec3.atCenterOf(pos)) <= 9.0;
    }

    private static boolean claimable(ColonyJob job, long now) {
        return job.state() == ColonyJobState.PENDING && job.claim() == null && now >= job.nextEligibleTick();
    }

    private void addJob(ColonyJob job) {
        if (jobQueue.add(job, now())) {
            setChanged();
        }
    }

    /** Queues an item request; one already open for the same item and reason is kept. */
    private void request(ColonyActor requester, Item item, int count, ColonyRequest.Priority priority, String reason) {
        if (count < 1) {
            return;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        boolean open = jobQueue.snapshot().stream().anyMatch(job -> !job.state().isTerminal()
                && job.type() == ColonyJobType.ITEM && itemId.equals(job.itemId()) && reason.equals(job.description()));
        if (open) {
            return;
        }
        addJob(ColonyJob.builder(UUID.randomUUID(), requester, ColonyJobType.ITEM, count)
                .itemId(itemId)
                .targetId(itemId)
                .priority(ColonyJobPriority.fromLegacy(priority))
                .description(reason)
                .createdAtTick(now())
                .build());
    }

    private static ColonyRequest.Priority legacyPriority(ColonyJobPriority priority) {
        return switch (priority) {
            case CRITICAL -> ColonyRequest.Priority.CRITICAL;
            case DEVELOPMENT -> ColonyRequest.Priority.DEVELOPMENT;
            case CONVENIENCE -> ColonyRequest.Priority.CONVENIENCE;
        };
    }

    /** Anger lasts a day after the last offence. */
    private static final long ANGER_TICKS = DAY_TICKS;

    /** The player hurt the colony: anger, and a friend loses half their standing. */
    private void anger(Player player) {
        angryPlayers.put(player.getUUID(), now());
        standing.angered(this, player.getUUID());
        setChanged();
    }

    private void forgetOldAnger() {
        long now = now();
        if (angryPlayers.values().removeIf(since -> now - since > ANGER_TICKS)) {
            setChanged();
        }
    }

    /** How far from the Core its miasma reaches, from the Seeding on. */
    private static final int MIASMA_RANGE = 32;
    /** Seconds each body has breathed the miasma without a break; not saved. */
    private final Map<UUID, Integer> breathing = new HashMap<>();

    /** One second of miasma for every unmasked body that breathes within reach; a body that left or masked starts over. */
    private void breathe(ServerLevel server) {
        Map<UUID, Integer> still = new HashMap<>();
        if (phase.number() >= ColonyPhase.SEEDING.number()) {
            for (net.minecraft.world.entity.LivingEntity body : server.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                    new AABB(worldPosition).inflate(MIASMA_RANGE),
                    body -> dev.obriro.colony.CoreMustGrow.breathes(body) && !dev.obriro.item.GasMaskItem.wornIn(body))) {
                int seconds = breathing.getOrDefault(body.getUUID(), 0) + 1;
                still.put(body.getUUID(), seconds);
                dev.obriro.colony.CoreMustGrow.breathe(body, this, seconds);
                if (body instanceof net.minecraft.server.level.ServerPlayer player) {
                    dev.obriro.colony.ColonyMiasmaWarnings.inside(player, server.getGameTime());
                }
            }
        }
        breathing.clear();
        breathing.putAll(still);
    }

    /** The rooms the colony grows from the Revelation on, one after the other. */
    private static final ColonyRoomType[] ROOM_ORDER = {
            ColonyRoomType.STORAGE, ColonyRoomType.BEDROOM, ColonyRoomType.TREE_FARM, ColonyRoomType.FARM};

    /** Plans the next room once the one before stands. */
    private void planRooms() {
        if (!phase.revealed() || buildingRoom() != null) {
            return;
        }
        for (ColonyRoomType type : ROOM_ORDER) {
            if (room(type) == null) {
                planRoom(type);
                return;
            }
        }
    }

    private ColonyRoomProject planRoom(ColonyRoomType type) {
        BlockPos center = switch (type) {
            case STORAGE -> worldPosition.offset(0, 0, 14);
            case BEDROOM -> worldPosition.offset(14, 0, 0);
            case TREE_FARM -> worldPosition.offset(-14, 0, 0);
            case FARM -> worldPosition.offset(0, 0, -16);
        };
        ColonyRoomProject room = ColonyStructurePlanner.baseBlueprint(type, center, RoomMaterialPalette.CORE, 5, worldPosition)
                .createProject(worldPosition);
        rooms.add(room);
        SharedStorage.invalidate(this);
        setChanged();
        return room;
    }

    /** Pyramid size: the base's half width, and so one layer fewer than that plus one. */
    private static final int PYRAMID_RADIUS = 3;

    /** The centre of the pyramid's base: one per kind, on the diagonals 20 blocks out. */
    private BlockPos pyramidBase(SpoilKind kind) {
        return switch (kind) {
            case STONE -> worldPosition.offset(20, 0, 20);
            case DIRT -> worldPosition.offset(-20, 0, 20);
            case SAND -> worldPosition.offset(-20, 0, -20);
            case GRAVEL -> worldPosition.offset(20, 0, -20);
        };
    }

    /** The pyramid's cells, layer by layer from the bottom. */
    private List<BlockPos> pyramidCells(SpoilKind kind) {
        BlockPos base = pyramidBase(kind);
        List<BlockPos> cells = new ArrayList<>();
        for (int layer = 0; layer <= PYRAMID_RADIUS; layer++) {
            int radius = PYRAMID_RADIUS - layer;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cells.add(base.offset(dx, layer, dz));
                }
            }
        }
        return cells;
    }

    /** The pyramid's ground, one block of margin around it. */
    private RoomBounds pyramidBounds(SpoilKind kind) {
        BlockPos base = pyramidBase(kind);
        int reach = PYRAMID_RADIUS + 1;
        return new RoomBounds(base.getX() - reach, base.getY(), base.getZ() - reach,
                base.getX() + reach, base.getY() + PYRAMID_RADIUS, base.getZ() + reach);
    }

    /** Description of the requests for what the colony's crafts need and no recipe makes (logs, coal, stone). */
    private static final String RAW_REASON = "Raw materials for the colony's crafts";

    /** Target of the craft of torches the lighting waits for. */
    private static final ResourceLocation HANDCRAFT_TORCHES = ResourceLocation.fromNamespaceAndPath("core_colony", "handcraft_torches");

    /** Target of the jobs that place a carried block at their destination. */
    private static final ResourceLocation PLACE_ID = ResourceLocation.fromNamespaceAndPath("core_colony", "place");

    /** Product a unit put into storage counts as delivered for the job it carries it for. */
    private void delivered(Mob unit, Item item, int count, BlockPos at) {
        ColonyActor actor = actorOf(unit);
        jobQueue.activeJobFor(actor, now())
                .filter(job -> job.itemId() != null && job.inTransitCount() > 0
                        && BuiltInRegistries.ITEM.get(job.itemId()) == item)
                .ifPresent(job -> jobQueue.recordDelivery(job.id(), actor, count, at, now()));
    }

    /** A crafting table stands within three blocks of the station. */
    private boolean tableAt(BlockPos station) {
        if (level == null) {
            return false;
        }
        for (BlockPos pos : BlockPos.betweenClosed(station.offset(-3, -1, -3), station.offset(3, 2, 3))) {
            if (level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)) {
                return true;
            }
        }
        return false;
    }

    /** Where the colony's crafting table stands, beside the Core. */
    private BlockPos tableSpot() {
        return worldPosition.offset(2, 0, 0);
    }

    /**
     * Open item requests the colony can craft get a craft job, with the crafts of missing
     * ingredients (and a crafting table) before it.
     */
    private void planProduction() {
        long now = now();
        for (ColonyJob wanted : List.copyOf(jobQueue.snapshot())) {
            if (wanted.type() != ColonyJobType.ITEM || wanted.itemId() == null || wanted.state().isTerminal()) {
                continue;
            }
            Item item = BuiltInRegistries.ITEM.get(wanted.itemId());
            // A request for raw materials no open craft takes any more is withdrawn.
            if (RAW_REASON.equals(wanted.description()) && jobQueue.snapshot().stream().filter(job -> !job.state().isTerminal())
                    .map(ColonyCraftRecipe::forJob).filter(java.util.Objects::nonNull)
                    .noneMatch(recipe -> recipe.ingredients().stream().anyMatch(ingredient -> ingredient.fallback() == item))) {
                jobQueue.cancel(wanted.id(), now, "No craft takes it any more");
                continue;
            }
            int missing = wanted.targetCount() - countStored(item);
            if (missing > 0) {
                planCraft(item, missing, wanted.priority(), now);
            }
        }
        // A craft whose turn came while another used up what their shared craft made (the planks the sticks took
        // from the table) has that ingredient crafted, or asked for when no recipe makes it, again.
        for (ColonyJob waiting : List.copyOf(jobQueue.snapshot())) {
            ColonyCraftRecipe recipe = waiting.state() == ColonyJobState.PENDING ? ColonyCraftRecipe.forJob(waiting) : null;
            if (recipe != null) {
                planIngredients(recipe, recipe.output(), waiting.targetCount() / recipe.outputCount(), waiting.priority(), now);
            }
        }
    }

    /** Living matter in storage that no open request or job names goes to the Core in one feed haul at a time. */
    private void planFeeding(ServerLevel level) {
        List<ColonyJob> open = jobQueue.snapshot().stream().filter(job -> !job.state().isTerminal()).toList();
        if (open.stream().anyMatch(CoreBlockEntity::isFeedHaul)) {
            return;
        }
        Set<ResourceLocation> named = new HashSet<>();
        open.forEach(job -> named.add(job.itemId()));
        for (Container container : SharedStorage.containers(level, this)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (ColonyBiomass.isLivingMatter(stack) && !named.contains(itemId)) {
                    addHaul(itemId, stack.getCount(), worldPosition, FEED_REASON);
                    return;
                }
            }
        }
    }

    /** Plans one craft of the item unless one is open already; its id, or null. */
    @Nullable
    private UUID planCraft(Item item, int count, ColonyJobPriority priority, long now) {
        ColonyCraftRecipe recipe = ColonyCraftRecipe.forOutput(item);
        if (recipe == null || recipe.minimumPhase() > phase.number()) {
            return null;
        }
        for (ColonyJob job : jobQueue.snapshot()) {
            if (!job.state().isTerminal() && job.type() == ColonyJobType.CRAFT && recipe == ColonyCraftRecipe.forJob(job)) {
                return job.id();
            }
        }
        int crafts = (count + recipe.outputCount() - 1) / recipe.outputCount();
        List<UUID> before = planIngredients(recipe, item, crafts, priority, now);
        BlockPos station = worldPosition;
        if (recipe.needsTable()) {
            station = tableSpot();
            if (!tableAt(station)) {
                UUID table = planTable(priority, now);
                if (table != null) {
                    before.add(table);
                }
            }
        }
        // The colony's torches are handcrafted (ColonyCraftRecipe.forJob).
        ColonyJob craft = ColonyJob.builder(UUID.randomUUID(), coreActor(), ColonyJobType.CRAFT, crafts * recipe.outputCount())
                .targetId(item == Items.TORCH ? HANDCRAFT_TORCHES : recipe.id())
                .itemId(BuiltInRegistries.ITEM.getKey(item))
                .destination(station)
                .priority(priority)
                .description("Craft " + BuiltInRegistries.ITEM.getKey(item).getPath())
                .dependencies(before)
                .createdAtTick(now)
                .build();
        addJob(craft);
        return craft.id();
    }

    /** For that many crafts, the crafts of the ingredients storage lacks and the requests of those no recipe makes; the crafts' ids. */
    private List<UUID> planIngredients(ColonyCraftRecipe recipe, Item item, int crafts, ColonyJobPriority priority, long now) {
        List<UUID> before = new ArrayList<>();
        for (ColonyCraftRecipe.Ingredient ingredient : recipe.ingredients()) {
            int short_ = ingredient.count() * crafts - (level instanceof ServerLevel server
                    ? SharedStorage.count(server, this, ingredient.matches()) : 0);
            // An ingredient no recipe makes (logs, coal, stone) is asked for.
            if (short_ > 0 && ColonyCraftRecipe.forOutput(ingredient.fallback()) == null) {
                request(coreActor(), ingredient.fallback(), short_, legacyPriority(priority), RAW_REASON);
            }
            if (short_ > 0 && ingredient.fallback() != item) {
                UUID dependency = planCraft(ingredient.fallback(), short_, priority, now);
                if (dependency != null) {
                    before.add(dependency);
                }
            }
        }
        return before;
    }

    /** The torches the lighting waits for: their handcraft, after the crafts and requests of what it needs. */
    public void planTorchCraft(int count) {
        planCraft(Items.TORCH, count, ColonyJobPriority.DEVELOPMENT, now());
    }

    /** The job that places a crafting table at its spot (crafted first when none is stored). */
    @Nullable
    private UUID planTable(ColonyJobPriority priority, long now) {
        ResourceLocation table = BuiltInRegistries.ITEM.getKey(Items.CRAFTING_TABLE);
        for (ColonyJob job : jobQueue.snapshot()) {
            if (!job.state().isTerminal() && PLACE_ID.equals(job.targetId()) && table.equals(job.itemId())) {
                return job.id();
            }
        }
        List<UUID> before = new ArrayList<>();
        if (countStored(Items.CRAFTING_TABLE) == 0) {
            UUID craft = planCraft(Items.CRAFTING_TABLE, 1, priority, now);
            if (craft == null) {
                return null;
            }
            before.add(craft);
        }
        ColonyJob place = ColonyJob.builder(UUID.randomUUID(), coreActor(), ColonyJobType.BUILD, 1)
                .targetId(PLACE_ID)
                .itemId(table)
                .destination(tableSpot())
                .priority(priority)
                .description("Place the colony's crafting table")
                .dependencies(before)
                .createdAtTick(now)
                .build();
        addJob(place);
        return place.id();
    }

    /** The bodies each phase brings of its own: the rest come from rebuilds. */
    private static final ColonyReinforcements.Kind[] NATURAL = {
            ColonyReinforcements.Kind.WORKER, ColonyReinforcements.Kind.BRUTE, ColonyReinforcements.Kind.BARGE,
            ColonyReinforcements.Kind.CORE_TURRET};

    /** The phase's natural acquisition: bodies it grants beyond those granted already grow at the Core. */
    private void acquire(ServerLevel level) {
        for (ColonyReinforcements.Kind kind : NATURAL) {
            int want = ColonyReinforcements.starting(this, kind);
            int have = granted.getOrDefault(kind, 0);
            if (want <= have) {
                continue;
            }
            for (int body = have; body < want; body++) {
                Entity unit = switch (kind) {
                    case BRUTE -> ModEntities.BRUTE.create(level);
                    case BARGE -> ModEntities.BARGE.create(level);
                    case CORE_TURRET -> ModEntities.TURRET.create(level);
                    default -> ModEntities.WORKER.create(level);
                };
                if (unit == null) {
                    return;
                }
                // The Core's own turret grows on top of the Core, as its rebuild stands.
                BlockPos at = kind == ColonyReinforcements.Kind.CORE_TURRET ? worldPosition.above() : worldPosition;
                population.introduce(this, level, unit, at, false, true, phase == ColonyPhase.INCUBATION);
            }
            granted.put(kind, want);
            setChanged();
        }
    }

    /** From the Revelation on, the Grafting Root grows beside the Core. */
    private void growGraftingRoot(ServerLevel level) {
        BlockPos spot = coreCrafterSpot();
        if (!phase.revealed() || crafterForRebuilds() != null || !level.hasChunkAt(spot)) {
            return;
        }
        // It takes a room's growing time after the Revelation.
        if (phase == ColonyPhase.REVELATION && ticksInPhase < ColonyRoomGrower.growTicks()) {
            return;
        }
        BlockState there = level.getBlockState(spot);
        if (there.isAir() || there.canBeReplaced()) {
            level.setBlock(spot, ModBlocks.CORE_CRAFTER.defaultBlockState(), 3);
            dev.obriro.ObriRoMod.LOGGER.info("Core at {}: its Grafting Root has grown at {}",
                    worldPosition.toShortString(), spot.toShortString());
        }
    }

    // Phase, hatching, status lines

    /** Forces the phase (debug). */
    public void setPhaseForDebug(ColonyPhase phase) {
        enter(phase);
        if (phase.number() >= ColonyPhase.HATCHING.number() && !hatched && level instanceof ServerLevel server) {
            hatch(server);
        }
    }

    /** Fast-forwards the Core's day-based clocks (debug). */
    public void advanceDaysForDebug(int days) {
        long ticks = days * DAY_TICKS;
        age += ticks;
        ticksInPhase += ticks;
        // Food in the gut is digested by then.
        if (level != null) {
            digest(level.getGameTime() + ticks);
        }
        setChanged();
    }

    /** Whether the Heart has broken out. */
    public boolean hatched() {
        return hatched;
    }

    /** Lets the Heart break out now (debug); false when it could not. */
    public boolean hatchForDebug() {
        if (!(level instanceof ServerLevel server) || hatched) {
            return false;
        }
        if (!hatch(server)) {
            return false;
        }
        enter(ColonyPhase.HATCHING);
        return true;
    }

    /** The live Heart, or null. */
    @Nullable
    public CoreHeartEntity heart() {
        if (heartId == null || !(level instanceof ServerLevel server)) {
            return null;
        }
        return server.getEntity(heartId) instanceof CoreHeartEntity heart && heart.isAlive() ? heart : null;
    }

    /** Text about the Heart. */
    public String heartStatus() {
        if (!hatched) {
            return "not hatched";
        }
        CoreHeartEntity heart = heart();
        if (heart == null) {
            return colonyOver() ? "dead" : "not loaded";
        }
        return "health " + Math.round(heart.getHealth()) + "/" + Math.round(heart.getMaxHealth());
    }

    /** Extra bodies of that kind on top of the phase's starting count. */
    public int heartExtra(ColonyReinforcements.Kind kind) {
        // A hatched Heart keeps one Brute more at its side.
        return hatched && kind == ColonyReinforcements.Kind.BRUTE ? 1 : 0;
    }

    /** A SubCore stood: the Core enters SPREADING (once). */
    public void enterSpreading() {
        if (phase.number() < ColonyPhase.SPREADING.number()) {
            enter(ColonyPhase.SPREADING);
        }
    }

    /** Whether the colony is over (its egg broken). */
    public boolean colonyOver() {
        return level instanceof ServerLevel server && ColonyWithering.get(server).death(coreId).isPresent();
    }

    /** What the next phase waits for, or null. */
    @Nullable
    public String nextPhaseBlocker() {
        return switch (phase) {
            case DEVELOPMENT -> phase1Fed >= phase1FeedGoal() ? null
                    : "feeding (" + ColonyBiomass.whole(phase1Fed) + "/" + ColonyBiomass.whole(phase1FeedGoal()) + " biomass)";
            case INCUBATION -> initialSphere.stage() != ColonyInitialSphere.Stage.OUTER_SHELL ? null : "the dome (" + initialSphere.stage().name().toLowerCase() + ")";
            case AWAKENING -> phase3FedEaten >= phase3FeedGoal() ? null
                    : "digested food (" + ColonyBiomass.whole(phase3FedEaten) + "/" + ColonyBiomass.whole(phase3FeedGoal()) + " biomass)";
            case REVELATION -> roots.fuller(this) ? null
                    : "the root maze (" + roots.fullerGrown() + "/" + ColonyCoreRoots.fullerCap() + " blocks)";
            case HATCHING -> "a SubCore to stand";
            case SPREADING -> subCores.standing() >= spreadGoal() ? null
                    : "SubCores (" + subCores.standing() + "/" + spreadGoal() + ")";
            case SEEDING -> treeStage.grown ? null
                    : "the tree to grow (" + carcasses.joinedCount() + "/" + TreeStage.goal() + " carcasses joined)";
            case GUARDIANS -> null;
        };
    }

    /** Tenths needed for the DEVELOPMENT feeding goal. */
    public static long phase1FeedGoal() {
        // 64 biomass.
        return 640L;
    }

    /** Tenths needed for the AWAKENING feeding goal. */
    public static long phase3FeedGoal() {
        // 128 biomass.
        return 1280L;
    }

    /** Whether the initial shell sphere is finished. */
    public boolean initialShellComplete() {
        return initialSphere.stage() == ColonyInitialSphere.Stage.COMPLETE;
    }

    /** The initial shell sphere. */
    public ColonyInitialSphere initialSphere() {
        return initialSphere;
    }

    /** One-line status. */
    public String statusLine() {
        StringBuilder line = new StringBuilder("Core at ").append(worldPosition.toShortString())
                .append(": Phase ").append(phase.number()).append(" ").append(phase.component().getString())
                .append(", biomass ").append(ColonyBiomass.whole(biomass.tenths()))
                .append(", xp ").append(storedXp)
                .append(", jobs ").append(jobQueue.snapshot().stream().filter(job -> !job.state().isTerminal()).count())
                .append(", rooms ").append(rooms.size());
        if (hatched) {
            line.append(", heart ").append(heartStatus());
        }
        if (colonyOver()) {
            line.append(", colony over");
        } else {
            String blocker = nextPhaseBlocker();
            if (blocker != null && phase != ColonyPhase.GUARDIANS) {
                line.append(", next phase waits for ").append(blocker);
            }
        }
        return line.toString();
    }

    /** Lens line about the dome. */
    public String domeLensLine() {
        return initialSphere.stage().name().toLowerCase().replace('_', ' ');
    }

    /** Lens line about the bulb. */
    public String bulbLensLine() {
        ColonyRoomProject storage = room(ColonyRoomType.STORAGE);
        return storage == null ? "not planned"
                : storage.state().name().toLowerCase() + ", " + storage.storagePositions().size() + " chests"
                + (hasFunctionalStorageRoom() ? ", in use" : "");
    }

    /** Rooms and their construction states. */
    public String roomStatusLine() {
        if (rooms.isEmpty()) {
            return "Rooms: none planned";
        }
        StringBuilder line = new StringBuilder("Rooms:");
        for (ColonyRoomProject room : rooms) {
            line.append(" ").append(room.type().name().toLowerCase()).append(" at ")
                    .append(room.center().toShortString()).append(" ").append(room.state().name().toLowerCase())
                    .append(" (").append(room.progress()).append(")");
            if (room == buildingRoom() && roomGrower.growingNote(room) != null) {
                line.append(" ").append(roomGrower.growingNote(room));
            }
            line.append(";");
        }
        return line.toString();
    }

    /** Food still digesting, with its own leading separator, or empty. */
    public String digestNote() {
        long tenths = 0;
        for (long[] food : digesting) {
            tenths += food[0];
        }
        return tenths == 0 ? "" : " (" + ColonyBiomass.whole(tenths) + " more digesting)";
    }

    // Biomass

    /** The biomass account. */
    public ColonyBiomass biomass() {
        return biomass;
    }

    /** Sets the biomass (tenths). */
    public void setBiomass(long tenths) {
        biomass.set(Math.max(0L, tenths));
        setChanged();
    }

    /** Spends biomass (tenths); false when short. */
    public boolean spendBiomass(long tenths) {
        if (tenths > biomass.tenths()) {
            return false;
        }
        setBiomass(biomass.tenths() - tenths);
        return true;
    }

    /** Spends biomass beyond what is kept for the next SubCore; false when short. */
    public boolean spendBiomassBeyondSubCore(long tenths) {
        if (tenths > biomass.tenths() - biomassKeptForSubCore()) {
            return false;
        }
        return spendBiomass(tenths);
    }

    /** Biomass (tenths) kept for the next SubCore. */
    public long biomassKeptForSubCore() {
        return subCores.savingFor(this) ? ColonySubCores.cost() : 0L;
    }

    /** Earns biomass (tenths) from a source. */
    public void earn(long tenths, ColonyBiomass.Earned source) {
        setBiomass(biomass.tenths() + tenths);
    }

    /** Feeds the Core; false when it does not take the food. */
    public boolean feed(ItemStack food) {
        if (food.isEmpty() || colonyOver() || !ColonyBiomass.isLivingMatter(food)) {
            return false;
        }
        long tenths = FOOD_TENTHS * food.getCount();
        long now = level == null ? 0L : level.getGameTime();
        if (phase == ColonyPhase.DEVELOPMENT) {
            phase1Fed += tenths;
        } else if (phase == ColonyPhase.AWAKENING) {
            phase3Fed += tenths;
        }
        digesting.addLast(new long[] {tenths, now + ColonyDifficulty.digestion(DIGEST_TICKS * food.getCount()),
                phase.number()});
        setChanged();
        return true;
    }

    // Shared storage

    /** Count of an item across shared storage. */
    public int countStored(Item item) {
        if (level instanceof ServerLevel server) {
            return SharedStorage.count(server, this, item);
        }
        return SharedStorage.count(this, item);
    }

    /** Removes count of the item from storage, all or nothing. */
    public boolean consumeStored(Item item, int count) {
        if (!(level instanceof ServerLevel server)) {
            return false;
        }
        boolean taken = SharedStorage.consume(server, this, item, count);
        if (taken) {
            setChanged();
        }
        return taken;
    }

    /** Whether storage can take the whole stack. */
    public boolean canInsertStored(ItemStack stack) {
        if (!(level instanceof ServerLevel server)) {
            return SharedStorage.canInsert(this, stack);
        }
        boolean fits = SharedStorage.canInsert(server, this, stack);
        if (!fits) {
            lastFullTick = server.getGameTime();
        }
        return fits;
    }

    /** Inserts into storage; returns the leftover. */
    public ItemStack insertStored(ItemStack stack) {
        if (!(level instanceof ServerLevel server)) {
            return SharedStorage.insert((Container) this, stack);
        }
        ItemStack left = SharedStorage.insert(server, this, stack);
        if (!left.isEmpty()) {
            lastFullTick = server.getGameTime();
        }
        return left;
    }

    /** Takes up to max of the item from storage in reach of the unit. */
    public ItemStack takeStoredNear(Mob unit, Item item, int max) {
        if (!(level instanceof ServerLevel server) || max <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = ItemStack.EMPTY;
        for (SharedStorage.StorageLocation location : SharedStorage.locations(server, this)) {
            if (!near(unit, location.pos()) && !storageInReach(unit, location.pos())) {
                continue;
            }
            ItemStack part = SharedStorage.take(location.container(), item, max - taken.getCount());
            if (part.isEmpty()) {
                continue;
            }
            showContainerUse(location.pos());
            if (taken.isEmpty()) {
                taken = part;
            } else {
                taken.grow(part.getCount());
            }
            if (taken.getCount() >= max) {
                break;
            }
        }
        return taken;
    }

    /** Takes the best stored tool of the tag. */
    public ItemStack takeBestStoredTool(CoreWorkerEntity worker, TagKey<Item> tag) {
        Item best = bestStoredTool(tag);
        return best == Items.AIR ? ItemStack.EMPTY : takeStoredNear(worker, best, 1);
    }

    /** The best stored tool of the tag; AIR when none. */
    public Item bestStoredTool(TagKey<Item> tag) {
        if (!(level instanceof ServerLevel server)) {
            return Items.AIR;
        }
        Item best = Items.AIR;
        int bestDurability = -1;
        for (Container container : SharedStorage.containers(server, this)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty() && stack.is(tag) && stack.getMaxDamage() > bestDurability) {
                    best = stack.getItem();
                    bestDurability = stack.getMaxDamage();
                }
            }
        }
        return best;
    }

    /** Where a stored item can be fetched. */
    public Optional<BlockPos> storageSource(Item item) {
        if (!(level instanceof ServerLevel server)) {
            return Optional.empty();
        }
        return SharedStorage.locations(server, this).stream()
                .filter(location -> SharedStorage.count(location.container(), item) > 0)
                .map(SharedStorage.StorageLocation::pos)
                .findFirst();
    }

    /** Where the stack would be stored. */
    public Optional<BlockPos> storageDestination(ItemStack stack) {
        if (!(level instanceof ServerLevel server) || stack.isEmpty()) {
            return Optional.empty();
        }
        return SharedStorage.locations(server, this).stream()
                .filter(location -> SharedStorage.canInsert(location.container(), stack))
                .map(SharedStorage.StorageLocation::pos)
                .findFirst();
    }

    /** Where a unit takes its cargo to deposit it. */
    public BlockPos storageDestination(Container cargo) {
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            ItemStack stack = cargo.getItem(slot);
            if (!stack.isEmpty() && !isSphereReserveTool(stack)) {
                Optional<BlockPos> destination = storageDestination(stack);
                if (destination.isPresent()) {
                    return destination.get();
                }
            }
        }
        return worldPosition;
    }

    /** Whether the unit may use that storage from where it stands. */
    public boolean storageInReach(Mob unit, BlockPos storage) {
        // 4.5 blocks from the eyes to the container's centre.
        return unit.getEyePosition().distanceToSqr(Vec3.atCenterOf(storage)) <= 20.25;
    }

    /** Moves what fits of the unit's cargo into storage. */
    public void depositFromUnit(Mob unit, Container cargo) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            ItemStack stack = cargo.getItem(slot);
            if (stack.isEmpty() || isSphereReserveTool(stack)) {
                continue;
            }
            for (SharedStorage.StorageLocation location : SharedStorage.locations(server, this)) {
                if (!near(unit, location.pos()) && !storageInReach(unit, location.pos())) {
                    continue;
                }
                int before = stack.getCount();
                Item item = stack.getItem();
                ItemStack left = SharedStorage.insert(location.container(), stack);
                int moved = before - left.getCount();
                if (moved > 0) {
                    showContainerUse(location.pos());
                    ColonyStanding.stored(this, unit, item, moved);
                    delivered(unit, item, moved, location.pos());
                }
                stack = left;
                if (stack.isEmpty()) {
                    break;
                }
            }
            cargo.setItem(slot, stack);
            if (!stack.isEmpty()) {
                lastFullTick = server.getGameTime();
            }
        }
        cargo.setChanged();
    }

    /** Whether storage takes none of the cargo. */
    public boolean keepsNoMoreOf(Mob unit, Container cargo) {
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            ItemStack stack = cargo.getItem(slot);
            if (!stack.isEmpty() && !isSphereReserveTool(stack) && storageDestination(stack.copyWithCount(1)).isPresent()) {
                return false;
            }
        }
        return true;
    }

    /** Whether the cargo holds only items the unit may keep. */
    public boolean keepsOnly(Container cargo) {
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            ItemStack stack = cargo.getItem(slot);
            if (!stack.isEmpty() && !isSphereReserveTool(stack)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the stored amount of this block item is surplus. */
    public boolean bulkSurplus(Item item) {
        // More than four stacks of a spoil block is more than the colony builds with.
        return spoilKind(item) != null && countStored(item) > 4 * 64;
    }

    /** Free slots across storage. */
    public int freeStorageSlots() {
        if (!(level instanceof ServerLevel server)) {
            return (int) items.stream().filter(ItemStack::isEmpty).count();
        }
        int free = 0;
        for (Container container : SharedStorage.containers(server, this)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                if (container.getItem(slot).isEmpty()) {
                    free++;
                }
            }
        }
        return free;
    }

    /** Whether storage refused an insert recently. */
    public boolean storageRecentlyFull() {
        return level != null && lastFullTick != Long.MIN_VALUE && level.getGameTime() - lastFullTick < FULL_MEMORY_TICKS;
    }

    /** A free spot for an overflow chest near the Core, or null. */
    @Nullable
    public BlockPos overflowChestSpot(ServerLevel level) {
        // A free cell on the ground ring three blocks out from the Core, not on a room.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != 3) {
                    continue;
                }
                BlockPos spot = worldPosition.offset(dx, 0, dz);
                if (level.hasChunkAt(spot) && level.getBlockState(spot).isAir()
                        && level.getBlockState(spot.below()).isFaceSturdy(level, spot.below(), net.minecraft.core.Direction.UP)
                        && !isColonyRoomBlock(spot) && !isPlannedRoomPosition(spot)
                        && !spot.equals(coreCrafterSpot())) {
                    return spot;
                }
            }
        }
        return null;
    }

    /** Whether the storage room is finished. */
    public boolean hasFunctionalStorageRoom() {
        ColonyRoomProject storage = room(ColonyRoomType.STORAGE);
        return storage != null && roomStands(storage);
    }

    /** Chest positions of the storage room. */
    public List<BlockPos> usableColonyStoragePositions() {
        ColonyRoomProject storage = room(ColonyRoomType.STORAGE);
        return storage == null ? List.of() : storage.storagePositions();
    }

    /** Bounds of the storage room, or null. */
    @Nullable
    public RoomBounds storageRoomBounds() {
        ColonyRoomProject storage = room(ColonyRoomType.STORAGE);
        return storage == null ? null : storage.bounds();
    }

    /** Whether the position is one of the colony's storage containers. */
    public boolean isColonyStorage(BlockPos pos) {
        return pos.equals(worldPosition) || usableColonyStoragePositions().contains(pos);
    }

    /** Storage changed outside the Core's own operations. */
    public void storageChangedOutside() {
        SharedStorage.invalidate(this);
        setChanged();
    }

    /** Puts the storage-room test supplies in place (debug). */
    public void prepareStorageRoomForDebug() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        ColonyRoomProject storage = room(ColonyRoomType.STORAGE);
        if (storage == null) {
            storage = planRoom(ColonyRoomType.STORAGE);
        }
        // The room stands at once, its chests ready to take the colony's storage.
        BlockPos blocked = ColonyRoomGrower.growAllNow(this, server, storage);
        if (blocked != null) {
            dev.obriro.ObriRoMod.LOGGER.info("Core at {}: the storage room could not grow past {}",
                    worldPosition.toShortString(), blocked.toShortString());
        }
        SharedStorage.invalidate(this);
        setChanged();
    }

    /** The crafter at a room's supply point offering the item. */
    public BlockPos roomSupplySource(Item item) {
        // A stored item is fetched at its container, else at the Grafting Root beside the Core when it offers the
        // item; otherwise the Core's own spot, and the unit looks for a loose one.
        boolean offered = level != null && level.getBlockEntity(coreCrafterSpot()) instanceof CoreCrafterBlockEntity root
                && root.availableOutputs().stream().anyMatch(stack -> stack.is(item));
        return storageSource(item).orElse(offered ? coreCrafterSpot() : worldPosition);
    }

    /** Shows a unit using the container at pos. */
    public void showContainerUse(BlockPos pos) {
        if (level != null) {
            level.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5F, 1.0F);
        }
    }

    /** The Grafting Root used for rebuilds, or null while it grows. */
    @Nullable
    public CoreCrafterBlockEntity crafterForRebuilds() {
        return level != null && level.hasChunkAt(coreCrafterSpot())
                && level.getBlockEntity(coreCrafterSpot()) instanceof CoreCrafterBlockEntity crafter ? crafter : null;
    }

    /** Where the Grafting Root stands. */
    public BlockPos coreCrafterSpot() {
        // Three blocks toward negative z, one of the two spots ColonyCoreRebuild looks at.
        return worldPosition.offset(0, 0, -3);
    }

    /** Asks units to haul the shortfall of the item to the crafter. */
    public void haulRebuildMaterials(ServerLevel level, CoreCrafterBlockEntity crafter, Item item, int shortfall) {
        if (shortfall <= 0) {
            return;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        String reason = "Rebuild materials for the Grafting Root";
        // One haul job per item: an open one is kept, a larger shortfall replaces it.
        for (ColonyJob job : jobQueue.snapshot()) {
            if (job.state().isTerminal() || job.type() != ColonyJobType.HAUL || !itemId.equals(job.itemId())
                    || !crafter.getBlockPos().equals(job.destination())) {
                continue;
            }
            if (job.outstandingCount() >= shortfall || job.claim() != null) {
                return;
            }
            jobQueue.cancel(job.id(), level.getGameTime(), "A larger haul replaces it");
        }
        addHaul(itemId, shortfall, crafter.getBlockPos(), reason);
    }

    /** A chest stored for an Infested Chest is hauled into the Grafting Root, one haul at a time, while the need lasts. */
    private void haulChestIn(CoreCrafterBlockEntity crafter, int need) {
        String reason = dev.obriro.colony.ColonyInfestedChests.CHEST_REASON;
        if (need <= 0 || countStored(Items.CHEST) <= 0 || jobQueue.snapshot().stream().anyMatch(job -> !job.state().isTerminal()
                && job.type() == ColonyJobType.HAUL && reason.equals(job.description()))) {
            return;
        }
        addHaul(BuiltInRegistries.ITEM.getKey(Items.CHEST), need, crafter.getBlockPos(), reason);
    }

    /** Queues a haul of the item to the destination, for the reason given. */
    private void addHaul(ResourceLocation itemId, int count, BlockPos destination, String reason) {
        addJob(ColonyJob.builder(UUID.randomUUID(), coreActor(), ColonyJobType.HAUL, count)
                .itemId(itemId)
                .targetId(itemId)
                .destination(destination)
                .priority(ColonyJobPriority.DEVELOPMENT)
                .description(reason)
                .createdAtTick(now())
                .build());
    }

    // Jobs and requests

    /** The queued jobs. */
    public List<ColonyJob> colonyJobs() {
        return jobQueue.snapshot();
    }

    /** The job the unit holds. */
    public Optional<ColonyJob> claimedJob(Mob unit) {
        return jobQueue.activeJobFor(actorOf(unit), now());
    }

    /** Claims the next job the unit can do. */
    public Optional<ColonyJob> claimNextJob(Mob unit, Predicate<ColonyJob> can) {
        return claimNextJob(unit, can, null);
    }

    /** Claims the job the unit can do that it prefers most. */
    public Optional<ColonyJob> claimNextJob(Mob unit, Predicate<ColonyJob> can, Comparator<ColonyJob> preference) {
        if (colonyOver()) {
            return Optional.empty();
        }
        Optional<ColonyJob> claimed = jobQueue.claimNext(actorOf(unit), now(), LEASE_TICKS,
                can.and(job -> !takenOnlyAtCore(unit, job)), preference);
        claimed.ifPresent(job -> setChanged());
        return claimed;
    }

    /** Renews the unit's claim on the job. */
    public void renewJobClaim(Mob unit, UUID jobId) {
        jobQueue.renewClaim(jobId, actorOf(unit), now(), LEASE_TICKS);
    }

    /** Records progress on the job at a position. */
    public void advanceJob(Mob unit, UUID jobId, int amount, BlockPos at) {
        // The queue finishes the job once its target is reached.
        jobQueue.advanceProgress(jobId, actorOf(unit), amount, at, now());
        setChanged();
    }

    /** Records the carried items the unit delivered for the job at a position. */
    public void deliverJob(Mob unit, UUID jobId, int amount, BlockPos at) {
        jobQueue.recordDelivery(jobId, actorOf(unit), amount, at, now());
        setChanged();
    }

    /** The unit gives the job up. */
    public void abandonJob(Mob unit, UUID jobId, String reason) {
        jobQueue.fail(jobId, actorOf(unit), now(), RETRY_TICKS, reason);
        setChanged();
    }

    /** Returns the claim so another unit may take the job. */
    public void releaseJob(Mob unit, UUID jobId, String reason) {
        jobQueue.releaseClaim(jobId, actorOf(unit), now(), reason);
        setChanged();
    }

    /** Cancels an open job. */
    public void cancelJob(ColonyJob job, String reason) {
        jobQueue.cancel(job.id(), now(), reason);
        setChanged();
    }

    /** Cancels a room-tending job. */
    public void cancelTendJob(ColonyJob job, String reason) {
        cancelJob(job, reason);
    }

    /** Queues a gift-block job. */
    public void addGiftJob(ColonyJob job) {
        addJob(job);
    }

    /** Queues a room-salvage job. */
    public void addSalvageJob(ColonyJob job) {
        addJob(job);
    }

    /** Queues the stockpile job. */
    public void addStockpileJob(ColonyJob job) {
        addJob(job);
    }

    /** Queues a structure-loot job. */
    public void addStructureLootJob(ColonyJob job) {
        addJob(job);
    }

    /** Queues a maintenance job (a light to place). */
    public void addMaintenanceJob(ColonyJob job) {
        addJob(job);
    }

    /** Queues a room-tending job. */
    public void addTendJob(ColonyJob job) {
        addJob(job);
    }

    /** Queues a grove job: a haul out of the Grafting Root, a planting or a harvest. */
    public void addGroveJob(ColonyJob job) {
        addJob(job);
    }

    /** Whether an open job of the kind waits for this worker at the Core. */
    public boolean awaitsAtCore(CoreWorkerEntity worker, Predicate<ColonyJob> kind) {
        long now = now();
        return jobQueue.snapshot().stream()
                .anyMatch(job -> claimable(job, now) && kind.test(job) && takenOnlyAtCore(worker, job));
    }

    /** Whether the unit can only take the job at the Core. */
    public boolean takenOnlyAtCore(Mob unit, ColonyJob job) {
        // Before Phase 4 orders are handed out at the Core Tree.
        return !phase.revealed() && unit.distanceToSqr(Vec3.atCenterOf(worldPosition)) > AT_CORE_SQR;
    }

    /** Records how many of the job's items the unit carries. */
    public void recordCarriedCargo(Mob unit, ColonyJob job, int carried) {
        // What the unit carries beyond what the job already has in transit was just picked up.
        int inTransit = jobQueue.get(job.id()).map(ColonyJob::inTransitCount).orElse(0);
        if (carried > inTransit) {
            jobQueue.recordPickup(job.id(), actorOf(unit), carried - inTransit, unit.blockPosition(), now());
            setChanged();
        }
    }

    /** Whether the job hauls food to feed the Core. */
    public static boolean isFeedHaul(ColonyJob job) {
        return job.type() == ColonyJobType.HAUL && FEED_REASON.equals(job.description());
    }

    /** A request raised by a worker. */
    public void submitColonyRequest(CoreWorkerEntity worker, Item item, int count, ColonyRequest.Priority priority, String reason) {
        request(new ColonyActor(worker.getUUID(), ColonyActor.Type.WORKER), item, count, priority, reason);
    }

    /** An item request raised by a worker. */
    public void submitItemRequest(CoreWorkerEntity worker, Item item, int count, ColonyRequest.Priority priority, String reason) {
        request(new ColonyActor(worker.getUUID(), ColonyActor.Type.WORKER), item, count, priority, reason);
    }

    /** Sets one standing request row to exactly count; 0 withdraws it. */
    public void roomTendingRow(Item item, int count, ColonyRequest.Priority priority, String reason) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        ColonyJob row = null;
        for (ColonyJob job : jobQueue.snapshot()) {
            if (!job.state().isTerminal() && job.type() == ColonyJobType.ITEM && itemId.equals(job.itemId())
                    && reason.equals(job.description()) && job.requester().type() == ColonyActor.Type.CORE) {
                row = job;
                break;
            }
        }
        if (row != null && row.targetCount() == count && row.priority() == ColonyJobPriority.fromLegacy(priority)) {
            return;
        }
        // The row is replaced by one with exactly the count (none for 0).
        if (row != null) {
            jobQueue.cancel(row.id(), now(), "Now " + count + " wanted");
        }
        if (count > 0) {
            request(coreActor(), item, count, priority, reason);
        }
        setChanged();
    }

    /** The open requests. */
    public List<ColonyRequest> wantedRequests() {
        List<ColonyRequest> wanted = new ArrayList<>();
        for (ColonyJob job : jobQueue.snapshot()) {
            if (job.type() == ColonyJobType.ITEM && job.itemId() != null && !job.state().isTerminal()) {
                wanted.add(new ColonyRequest(job.itemId(), job.targetCount(), legacyPriority(job.priority()),
                        job.description(), job.requester()));
            }
        }
        return wanted;
    }

    /** How much of the request is fulfilled. */
    public int requestProgress(ColonyRequest request) {
        Item item = BuiltInRegistries.ITEM.get(request.itemId());
        return Math.min(request.targetCount(), countStored(item));
    }

    /** Whether an open request or job still needs the item. */
    public boolean hasUnfulfilledRequestFor(Item item) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        return jobQueue.snapshot().stream().anyMatch(job -> !job.state().isTerminal() && itemId.equals(job.itemId())
                && (job.type() != ColonyJobType.ITEM || countStored(item) < job.targetCount()));
    }

    /** Whether an ender pearl is wanted now. */
    public boolean wantsEnderPearl() {
        return hasUnfulfilledRequestFor(Items.ENDER_PEARL);
    }

    // Production

    /** Whether the job belongs to production work. */
    public static boolean isProductionJob(ColonyJob job) {
        return job != null && (job.type() == ColonyJobType.CRAFT
                || job.type() == ColonyJobType.BUILD && PLACE_ID.equals(job.targetId()));
    }

    /** Whether this cargo can do this production job. */
    public boolean canPerformProduction(ColonyJob job, SimpleContainer cargo) {
        if (!isProductionJob(job) || job.itemId() == null || job.destination() == null) {
            return false;
        }
        ColonyCraftRecipe recipe = ColonyCraftRecipe.forJob(job);
        if (recipe == null) {
            Item item = BuiltInRegistries.ITEM.get(job.itemId());
            return productionCargoCount(cargo, item) > 0 || countStored(item) > 0;
        }
        if (recipe.minimumPhase() > phase.number()) {
            return false;
        }
        // Every ingredient is carried or stored.
        for (ColonyCraftRecipe.Ingredient ingredient : recipe.ingredients()) {
            int stored = level instanceof ServerLevel server ? SharedStorage.count(server, this, ingredient.matches()) : 0;
            if (ingredient.countIn(cargo) + stored < ingredient.count()) {
                return false;
            }
        }
        return true;
    }

    /** Count of the product in the cargo. */
    public static int productionCargoCount(Container cargo, Item output) {
        return SharedStorage.count(cargo, output);
    }

    /** A stored item matching the ingredient, or null. */
    @Nullable
    public Item productionIngredient(Predicate<ItemStack> matches) {
        if (!(level instanceof ServerLevel server)) {
            return null;
        }
        for (Container container : SharedStorage.containers(server, this)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty() && matches.test(stack)) {
                    return stack.getItem();
                }
            }
        }
        return null;
    }

    /** Stored amount this job may take without starving a more important craft. */
    public int spareIngredient(ServerLevel level, ColonyJob job, ColonyCraftRecipe.Ingredient ingredient) {
        int stored = SharedStorage.count(level, this, ingredient.matches());
        // Crafts ahead of this one in claim order keep what they still need of the same item.
        int reserved = 0;
        for (ColonyJob other : jobQueue.snapshot()) {
            if (other.id().equals(job.id())) {
                break;
            }
            ColonyCraftRecipe recipe = ColonyCraftRecipe.forJob(other);
            if (recipe == null || other.state().isTerminal() || other.claim() == null) {
                continue;
            }
            int crafts = (other.outstandingCount() + recipe.outputCount() - 1) / recipe.outputCount();
            for (ColonyCraftRecipe.Ingredient need : recipe.ingredients()) {
                if (need.fallback() == ingredient.fallback()) {
                    reserved += need.count() * crafts;
                }
            }
        }
        return Math.max(0, stored - reserved);
    }

    /** Crafts at the station; true on progress. */
    public boolean craftProduction(Mob unit, SimpleContainer cargo, ColonyJob job) {
        ColonyCraftRecipe recipe = ColonyCraftRecipe.forJob(job);
        if (recipe == null || recipe.minimumPhase() > phase.number() || recipe.needsTable() && !tableAt(job.destination())) {
            return false;
        }
        if (!recipe.craft(cargo)) {
            return false;
        }
        unit.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        recordCarriedCargo(unit, job, productionCargoCount(cargo, recipe.output()));
        return true;
    }

    /** Crafts another batch while product waits; true on progress. */
    public boolean craftAhead(Mob unit, SimpleContainer cargo, ColonyJob job) {
        // Only while the job still owes product: the batch waits with the unit for the next craft.
        return jobQueue.get(job.id()).map(ColonyJob::outstandingCount).orElse(0) > 0
                && craftProduction(unit, cargo, job);
    }

    /** The craft this job's product waits on, or null. */
    @Nullable
    public ColonyJob craftWaitingOn(ColonyJob job) {
        for (ColonyJob other : jobQueue.snapshot()) {
            if (!other.state().isTerminal() && other.type() == ColonyJobType.CRAFT && other.dependencies().contains(job.id())) {
                return other;
            }
        }
        return null;
    }

    /** Hands the crafted output on to the waiting craft. */
    public boolean handOnCraftedOutput(Mob unit, ColonyJob job, ColonyJob waiting) {
        ColonyActor actor = actorOf(unit);
        long now = now();
        // The carried product counts as delivered: it goes straight into the waiting craft.
        int carried = jobQueue.get(job.id()).map(ColonyJob::inTransitCount).orElse(0);
        if (carried > 0) {
            jobQueue.recordDelivery(job.id(), actor, carried, unit.blockPosition(), now);
        }
        if (jobQueue.activeJobFor(actor, now).filter(held -> held.id().equals(job.id())).isPresent()) {
            jobQueue.releaseClaim(job.id(), actor, now, "Its product went on to " + waiting.description());
        }
        boolean claimed = jobQueue.claim(waiting.id(), actor, now, LEASE_TICKS);
        setChanged();
        return claimed;
    }

    /** Places a crafted chest as new storage; true on progress. */
    public boolean installCraftedChest(Mob unit, SimpleContainer cargo, ColonyJob job) {
        if (!(level instanceof ServerLevel server) || productionCargoCount(cargo, Items.CHEST) <= 0) {
            return false;
        }
        BlockPos spot = overflowChestSpot(server);
        if (spot == null) {
            return false;
        }
        if (!near(unit, spot)) {
            CoreMovement.moveToWorkPosition(unit, spot);
            return false;
        }
        server.setBlock(spot, Blocks.CHEST.defaultBlockState(), 3);
        SharedStorage.take(cargo, Items.CHEST, 1);
        jobQueue.recordDelivery(job.id(), actorOf(unit), 1, spot, now());
        SharedStorage.invalidate(this);
        setChanged();
        return true;
    }

    /** Places the carried item at the job's destination; true when placed. */
    public boolean placeProduction(Mob unit, SimpleContainer cargo, ColonyJob job) {
        if (!(level instanceof ServerLevel server) || job.itemId() == null || job.destination() == null) {
            return false;
        }
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        BlockPos at = job.destination();
        if (!(item instanceof net.minecraft.world.item.BlockItem block) || productionCargoCount(cargo, item) <= 0
                || !server.getBlockState(at).canBeReplaced()) {
            return false;
        }
        server.setBlock(at, block.getBlock().defaultBlockState(), 3);
        SharedStorage.take(cargo, item, 1);
        jobQueue.advanceProgress(job.id(), actorOf(unit), 1, at, now());
        SharedStorage.invalidate(this);
        setChanged();
        return true;
    }

    /** Whether the stack is a reserve tool that stays with the unit. */
    public static boolean isSphereReserveTool(ItemStack stack) {
        // Digging tools stay with the unit for the work on the sphere; a hoe digs none of it and goes to storage,
        // where the farm's tending fetches it.
        return stack.getItem() instanceof net.minecraft.world.item.DiggerItem && !stack.is(ItemTags.HOES);
    }

    // Exploration

    /** Reserves a frontier chunk for the unit, or null. */
    @Nullable
    public ChunkPos beginExploration(Mob unit) {
        if (!(level instanceof ServerLevel server)) {
            return null;
        }
        ChunkPos chunk = exploration.begin(server, worldPosition, claims, unit.getUUID(), unit.blockPosition());
        if (chunk != null) {
            setChanged();
        }
        return chunk;
    }

    /** Renews the reservation; false when it ended. */
    public boolean renewExploration(Mob unit, ChunkPos chunk) {
        // The need was met once nothing explorable is wanted any more.
        return explorationNeed() != null && exploration.renew(claims, unit.getUUID(), chunk, now());
    }

    /** The unit explored the chunk. */
    public void finishExploration(Mob unit, ChunkPos chunk) {
        if (exploration.finish(claims, unit.getUUID(), chunk)) {
            setChanged();
        }
    }

    /** Hands the chunk back. */
    public void abandonExploration(Mob unit, ChunkPos chunk, boolean cooldown) {
        exploration.abandon(unit.getUUID(), chunk, now(), cooldown);
    }

    /** An explorable item open jobs need that the land lacks, or null. */
    @Nullable
    public Item explorationNeed() {
        boolean noWood = level instanceof ServerLevel server
                && SharedStorage.count(server, this, stack -> stack.is(ItemTags.LOGS)) == 0;
        return exploration.need(now(), jobQueue.snapshot(), survey, noWood);
    }

    // Rooms

    /** The room of that type, or null. */
    @Nullable
    public ColonyRoomProject room(ColonyRoomType type) {
        for (ColonyRoomProject room : rooms) {
            if (room.type() == type) {
                return room;
            }
        }
        return null;
    }

    /** All room projects. */
    public List<ColonyRoomProject> rooms() {
        return java.util.Collections.unmodifiableList(rooms);
    }

    /** All rooms except this one. */
    public List<ColonyRoomProject> roomsOtherThan(ColonyRoomProject room) {
        return rooms.stream().filter(other -> other != room).toList();
    }

    /** The room under construction, or null. */
    @Nullable
    public ColonyRoomProject buildingRoom() {
        // Rooms are built one at a time, in the order they were planned.
        for (ColonyRoomProject room : rooms) {
            if (!roomStands(room)) {
                return room;
            }
        }
        return null;
    }

    /** Whether the room stands. */
    public static boolean roomStands(ColonyRoomProject room) {
        // A damaged room still stands; it waits for repairs.
        return room != null && (room.state() == RoomConstructionState.COMPLETE || room.state() == RoomConstructionState.DAMAGED);
    }

    /** The item a placement is made of; AIR when unknown. */
    public static Item roomMaterial(RoomPlacement placement) {
        return placement.state().getBlock().asItem();
    }

    /** Whether the block belongs to a colony room. */
    public boolean isColonyRoomBlock(BlockPos pos) {
        for (ColonyRoomProject room : rooms) {
            if (!room.bounds().contains(pos)) {
                continue;
            }
            for (int index : ColonyStructurePlanner.roomPlacementsAt(room, pos)) {
                if (roomStands(room) || room.wasPlacedByColony(index)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the position is reserved for a room under construction. */
    public boolean isReservedRoomConstruction(BlockPos pos) {
        ColonyRoomProject building = buildingRoom();
        return building != null && building.bounds().contains(pos);
    }

    /** Whether the position is part of a planned room. */
    public boolean isPlannedRoomPosition(BlockPos pos) {
        for (ColonyRoomProject room : rooms) {
            if (room.bounds().contains(pos) && ColonyStructurePlanner.roomPlacementsAt(room, pos).length > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether the colony laid the infested ground at pos. */
    public boolean laidGround(BlockPos pos) {
        // The veins the colony grows through the ground are its tendrils' record.
        return tendrils.grew(pos);
    }

    // Spoil pyramids

    /** The pyramid kind for a block item, or null. */
    @Nullable
    public static SpoilKind spoilKind(Item item) {
        if (item == Items.COBBLESTONE || item == Items.STONE || item == Items.COBBLED_DEEPSLATE) {
            return SpoilKind.STONE;
        }
        if (item == Items.DIRT) {
            return SpoilKind.DIRT;
        }
        if (item == Items.SAND) {
            return SpoilKind.SAND;
        }
        return item == Items.GRAVEL ? SpoilKind.GRAVEL : null;
    }

    /** The nearest open cell of the item's pyramid, or null. */
    @Nullable
    public BlockPos spoilCell(Item item, BlockPos from) {
        SpoilKind kind = spoilKind(item);
        if (kind == null || level == null) {
            return null;
        }
        // The lowest open layer first, then the cell nearest to the unit.
        BlockPos best = null;
        for (BlockPos cell : pyramidCells(kind)) {
            if (best != null && cell.getY() > best.getY()) {
                break;
            }
            if (spoilPlaced.contains(cell) || !level.hasChunkAt(cell) || !level.getBlockState(cell).canBeReplaced()) {
                continue;
            }
            if (best == null || cell.distSqr(from) < best.distSqr(from)) {
                best = cell;
            }
        }
        return best;
    }

    /** Records a block placed on a pyramid. */
    public void placedSpoil(BlockPos pos) {
        if (spoilPlaced.add(pos.immutable())) {
            setChanged();
        }
    }

    /** Whether the position is part of a pyramid. */
    public boolean isSpoilBlock(BlockPos pos) {
        if (spoilPlaced.contains(pos)) {
            return true;
        }
        for (SpoilKind kind : SpoilKind.values()) {
            if (pyramidBounds(kind).contains(pos) && pyramidCells(kind).contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /** The pyramid heaps. */
    public Iterable<BlockPos> spoilHeaps() {
        List<BlockPos> heaps = new ArrayList<>();
        for (SpoilKind kind : SpoilKind.values()) {
            heaps.add(pyramidBase(kind));
        }
        return heaps;
    }

    /** Ground reserved for pyramids. */
    public Iterable<RoomBounds> spoilReservedBounds() {
        List<RoomBounds> bounds = new ArrayList<>();
        for (SpoilKind kind : SpoilKind.values()) {
            bounds.add(pyramidBounds(kind));
        }
        return bounds;
    }

    /** Pyramid and mine footprints. */
    public Iterable<RoomBounds> spoilAndMineBounds() {
        List<RoomBounds> bounds = new ArrayList<>();
        spoilReservedBounds().forEach(bounds::add);
        for (ColonyMine.Mine mine : colonyMine.mines()) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            int steps = Math.max(ColonyMine.openSteps(mine), mine.stepsDug());
            for (int step = 0; step <= steps; step++) {
                for (int lane = 0; lane <= 1; lane++) {
                    for (BlockPos cell : ColonyMine.digCells(mine, step, lane)) {
                        minX = Math.min(minX, cell.getX());
                        minY = Math.min(minY, cell.getY());
                        minZ = Math.min(minZ, cell.getZ());
                        maxX = Math.max(maxX, cell.getX());
                        maxY = Math.max(maxY, cell.getY());
                        maxZ = Math.max(maxZ, cell.getZ());
                    }
                }
            }
            if (minX <= maxX) {
                bounds.add(new RoomBounds(minX, minY, minZ, maxX, maxY, maxZ));
            }
        }
        return bounds;
    }

    // Mine, quarry, senses

    /** Index of the mine to work, -1 when none fits. */
    public int mineForWork() {
        return mineForWork;
    }

    /** Whether no mine can serve. */
    public boolean mineCannotServe() {
        return mineCannotServe;
    }

    /** Ores out of reach. */
    public int unreachableOreCount() {
        // Ores sensed outside the colony's claimed land cannot be reached yet.
        int count = 0;
        for (ColonyWorldSense.Kind kind : new ColonyWorldSense.Kind[] {ColonyWorldSense.Kind.IRON, ColonyWorldSense.Kind.COAL}) {
            for (BlockPos ore : worldSense.sensed(kind)) {
                if (!claims.claimed(ore)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Stored torches spare beyond surface lighting. */
    public int availableFieldTorches() {
        // Torches still owed to the surface's light orders stay in storage.
        int owed = 0;
        for (ColonyJob job : jobQueue.snapshot()) {
            if (!job.state().isTerminal() && ColonyMaintenance.TORCH.equals(job.targetId())) {
                owed += job.outstandingCount();
            }
        }
        return countStored(Items.TORCH) - owed;
    }

    /** What the Core senses underground. */
    public ColonyWorldSense worldSense() {
        return worldSense;
    }

    /** A player mined the colony's flesh. */
    public void onFleshMined(Player player) {
        anger(player);
    }

    // Units and turrets

    /** Whether the body belongs to this colony. */
    public boolean ownsUnit(Entity unit) {
        if (!(unit instanceof CoreLinked linked)) {
            return false;
        }
        UUID id = linked.obriRo$getCoreId();
        if (id != null) {
            return id.equals(coreId);
        }
        // An unbound body with only a position link belongs to a Core that accepts legacy links.
        return acceptsLegacyLinks() && worldPosition.equals(linked.obriRo$getCorePos());
    }

    /** A player attacked one of its units. */
    public void onUnitAttacked(Player player) {
        anger(player);
    }

    /** Births paid for that wait for a free slot. */
    public int pendingPopulationCount() {
        return population.pendingCount();
    }

    /** Links and introduces a rebuilt body at a position. */
    public void spawnReinforcement(Entity entity, BlockPos at) {
        if (level instanceof ServerLevel server) {
            population.introduce(this, server, entity, at);
            setChanged();
        }
    }

    /** Whether a core turret may exist. */
    public boolean coreTurretAllowed() {
        // The Core's own turret stands until the roof turret takes its place.
        return !roofTurretInstalled;
    }

    /** The roof turret's cell. */
    public BlockPos roofTurretSpot() {
        // The cell above the shell, nine blocks over the Core.
        return worldPosition.above(9);
    }

    /** Where the worker can fetch a turret kit. */
    public Optional<BlockPos> roofTurretKitSource(CoreWorkerEntity worker) {
        if (!(level instanceof ServerLevel server)) {
            return Optional.empty();
        }
        for (SharedStorage.StorageLocation location : SharedStorage.locations(server, this)) {
            Container container = location.container();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.is(ModEntities.TURRET_DEPLOYMENT) || !StackData.has(stack)
                        || !coreId.equals(StackData.read(stack).getUUID("CoreIdentity"))) {
                    continue;
                }
                // In reach, the worker takes the kit; otherwise it walks to it.
                if (near(worker, location.pos()) || storageInReach(worker, location.pos())) {
                    ItemStack left = SharedStorage.insert(worker.inventory(), container.removeItem(slot, 1));
                    if (!left.isEmpty()) {
                        container.setItem(slot, left);
                    }
                    showContainerUse(location.pos());
                }
                return Optional.of(location.pos());
            }
        }
        return Optional.empty();
    }

    // Standing and anger

    /** Whether the colony is angry at the player. */
    public boolean isAngryAt(Player player) {
        return angryPlayers.containsKey(player.getUUID());
    }

    // Colony parts

    /** The carcasses. */
    public ColonyCarcasses carcasses() {
        return carcasses;
    }

    /** The grove. */
    public ColonyGrove grove() {
        return grove;
    }

    /** The temporary ways. */
    public ColonyTemporaryWays temporaryWays() {
        return temporaryWays;
    }

    /** The tendrils. */
    public ColonyTendrils tendrils() {
        return tendrils;
    }

    /** Cells colony growth must leave alone. */
    public boolean tendrilsKeepOff(BlockPos pos) {
        // The dome, the Core's storage, rooms, pyramids, mines and pits are not for growth.
        BlockPos offset = pos.subtract(worldPosition);
        boolean dome = Math.abs(offset.getX()) <= 9 && Math.abs(offset.getZ()) <= 9 && offset.getY() >= -1 && offset.getY() <= 10;
        return dome || pos.equals(coreCrafterSpot()) || isColonyStorage(pos) || isPlannedRoomPosition(pos)
                || isSpoilBlock(pos) || colonyMine.owns(pos) || quarry.inPit(pos);
    }

    /** The vein anger. */
    public ColonyVeinAnger veinAnger() {
        return veinAnger;
    }

    // The Core's own storage

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    /** The tree stage of a Core past SEEDING. */
    public static final class TreeStage {
        /** Whether the tree has grown (saved with the Core). */
        private boolean grown;

        /** Carcasses joined to the Core that grow its tree: as many as its thralls may make trees, at least one. */
        static int goal() {
            return Math.max(1, dev.obriro.colony.ColonyThralls.carcassMax());
        }

        /** In the Seeding the tree grows once enough of the colony's carcasses are joined to it. */
        void grow(CoreBlockEntity core) {
            if (!grown && core.phase == ColonyPhase.SEEDING && core.carcasses.joinedCount() >= goal()) {
                grown = true;
                core.setChanged();
                dev.obriro.ObriRoMod.LOGGER.info("Core at {}: its tree has grown, {} carcasses joined to it",
                        core.worldPosition.toShortString(), core.carcasses.joinedCount());
            }
        }

        /** Sets the tree stage (debug). */
        public void setForDebug(CoreBlockEntity core, ServerLevel level, boolean grown) {
            this.grown = grown;
            core.setChanged();
        }

        /** Text about the tree stage. */
        public String status(CoreBlockEntity core) {
            return core.phase().component().getString() + ": the tree " + (grown ? "has grown" : "is growing");
        }
    }

    /**
     * The Phase 8 creatures of a Core. From the Guardians on it makes its Guardians one at a time, each for the
     * first level it lacks, and roots a Wrapping Vine for each; its units bring the one being made what it eats.
     */
    public static final class Phase8Creatures {
        /** How far from the Core the colony's creatures are counted. */
        static final int RANGE = 128;
        /** Levels I to IV, one Guardian for each. */
        static final int LEVELS = 4;
        /** How far from the Core its units fetch a meal. */
        static final int MEAL_REACH = 32;
        /** How close a unit comes to take a body or to lay it down. */
        static final double HAND = 2.0;

        private final CoreBlockEntity core;
        /** The body each unit is sent to bring, by unit id; not saved, the units are sent again. */
        private final Map<UUID, UUID> bringing = new HashMap<>();
        /** The Guardian being made, as the last once-a-second look found it; the units' errands read it. */
        @Nullable
        private UUID making;

        Phase8Creatures(CoreBlockEntity core) {
            this.core = core;
        }

        /** What the next phase waits for. */
        public String goalLine(CoreBlockEntity core) {
            String blocker = core.nextPhaseBlocker();
            return blocker == null ? "Phase 8 comes next" : "Phase 8 waits for " + blocker;
        }

        /** Text about the creatures. */
        public String status() {
            return "Guardians: " + guardians().size();
        }

        /** The Guardians. */
        public Collection<CoreGuardianEntity> guardians() {
            if (!(core.getLevel() instanceof ServerLevel server)) {
                return List.of();
            }
            return server.getEntitiesOfClass(CoreGuardianEntity.class, new AABB(core.getBlockPos()).inflate(RANGE),
                    core::ownsUnit);
        }

        /** Once a second: a Guardian made for the first level the colony lacks, and units sent with its meals. */
        void tick(ServerLevel level) {
            bringing.keySet().removeIf(id -> !(level.getEntity(id) instanceof Mob unit) || !unit.isAlive());
            making = null;
            if (core.phase != ColonyPhase.GUARDIANS) {
                return;
            }
            Collection<CoreGuardianEntity> guardians = guardians();
            CoreGuardianEntity made = guardians.stream().filter(g -> g.guardianLevel() == 0).findFirst().orElse(null);
            making = made == null ? null : made.getUUID();
            int target = 1;
            while (target <= LEVELS && !lacks(guardians, target)) {
                target++;
            }
            // A Guardian is made once there is a meal for it in reach.
            if (made == null) {
                if (target <= LEVELS && guardians.size() < LEVELS
                        && nearest(level, net.minecraft.world.entity.LivingEntity.class,
                                Vec3.atCenterOf(core.worldPosition), Phase8Creatures::meal) != null) {
                    make(level, target, guardians.size());
                }
                return;
            }
            // The Guardian's own goal climbs a level each time it is met: meals go to it until that of the target is.
            boolean hungry = made.target() < target || made.target() == target && made.eaten() < made.goal();
            java.util.Set<UUID> taken = new HashSet<>(bringing.values());
            while (hungry && bringing.size() < made.goal() - made.eaten()) {
                net.minecraft.world.entity.LivingEntity meal = nearest(level, net.minecraft.world.entity.LivingEntity.class,
                        made.position(), body -> meal(body) && !taken.contains(body.getUUID()));
                Mob unit = meal == null ? null : nearest(level, Mob.class, meal.position(),
                        each -> (each instanceof CoreWorkerEntity || each instanceof CoreBruteEntity)
                                && dev.obriro.colony.ColonyMending.free(core, each) && !bringing.containsKey(each.getUUID()));
                if (unit == null) {
                    return;
                }
                bringing.put(unit.getUUID(), meal.getUUID());
                taken.add(meal.getUUID());
                dev.obriro.ObriRoMod.LOGGER.info("Core at {}: a {} goes to bring the {} at {} to its Guardian being made",
                        core.worldPosition.toShortString(), unit.getName().getString(), meal.getType().toShortString(),
                        meal.blockPosition().toShortString());
            }
        }

        /** What a Guardian being made eats: a mob of none of the colony's, carried by nobody. */
        private static boolean meal(net.minecraft.world.entity.LivingEntity body) {
            return body instanceof Mob && !(body instanceof CoreLinked) && !body.isPassenger()
                    && !dev.obriro.colony.ColonyThralls.is(body);
        }

        private static boolean lacks(Collection<CoreGuardianEntity> guardians, int level) {
            return guardians.stream().noneMatch(g -> g.guardianLevel() == level);
        }

        /** The nearest living body of the kind within the meal reach of the Core. */
        @Nullable
        private <T extends net.minecraft.world.entity.LivingEntity> T nearest(ServerLevel level, Class<T> kind, Vec3 to,
                Predicate<T> which) {
            return level.getEntitiesOfClass(kind, new AABB(core.worldPosition).inflate(MEAL_REACH),
                            each -> each.isAlive() && which.test(each)).stream()
                    .min(Comparator.comparingDouble(each -> each.distanceToSqr(to))).orElse(null);
        }

        /** A Guardian being made beside the Core, and a Wrapping Vine rooted on another side of the Core for it. */
        private void make(ServerLevel level, int target, int made) {
            CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
            if (guardian == null) {
                return;
            }
            core.population.introduce(core, level, guardian, core.worldPosition.south(3), false, false, false);
            if (level.getEntity(guardian.getUUID()) != guardian) {
                return;
            }
            dev.obriro.ObriRoMod.LOGGER.info("Core at {}: a Guardian is being made at {}: its colony brings it what it eats,"
                            + " toward Guardian {}", core.worldPosition.toShortString(),
                    guardian.blockPosition().toShortString(), CoreGuardianEntity.roman(target));
            dev.obriro.entity.CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
            // West, north, east, then south of the Core, away from where the meals are brought.
            BlockPos root = core.worldPosition.relative(net.minecraft.core.Direction.from2DDataValue(made + 1), 5);
            if (vine != null && level.getBlockState(root).isAir()) {
                vine.moveTo(root.getX() + 0.5, root.getY(), root.getZ() + 0.5, 0.0F, 0.0F);
                vine.obriRo$setCorePos(core.worldPosition);
                level.addFreshEntity(vine);
            }
        }

        /** A sent unit's errand: take the body it was sent for and lay it by the Guardian being made. */
        public boolean bring(Mob unit) {
            UUID id = bringing.get(unit.getUUID());
            if (id == null || !(unit.level() instanceof ServerLevel level)) {
                return false;
            }
            CoreGuardianEntity made = making != null && level.getEntity(making) instanceof CoreGuardianEntity guardian
                    && guardian.isAlive() && guardian.guardianLevel() == 0 ? guardian : null;
            if (made == null || !(level.getEntity(id) instanceof net.minecraft.world.entity.LivingEntity body)
                    || !body.isAlive() || body.isPassenger() && body.getVehicle() != unit) {
                bringing.remove(unit.getUUID());
                unit.getPassengers().forEach(Entity::stopRiding);
                return false;
            }
            Entity to = body.getVehicle() == unit ? made : body;
            if (unit.distanceToSqr(to) > HAND * HAND) {
                if (unit.getNavigation().isDone() || unit.tickCount % 20 == 0) {
                    unit.getNavigation().moveTo(to.getX(), to.getY(), to.getZ(), 1.0);
                }
                dev.obriro.colony.UnitMind.think(unit, (to == made ? "Bringing " : "Going to take ")
                        + body.getName().getString() + " to the Guardian being made", to.blockPosition());
                return true;
            }
            unit.getNavigation().stop();
            if (to == body) {
                body.startRiding(unit, true);
                return true;
            }
            body.stopRiding();
            Vec3 by = unit.position().add(made.position()).scale(0.5);
            body.moveTo(by.x, made.getY(), by.z);
            bringing.remove(unit.getUUID());
            dev.obriro.colony.UnitMind.think(unit, "Laid " + body.getName().getString() + " by the Guardian being made",
                    made.blockPosition());
            return true;
        }
    }

    /** Fires the colony's units tend, and the squads sent to them. */
    public static final class Fires {
        /** The fire each unit of a squad is sent to, by unit id. */
        private final Map<UUID, BlockPos> squads = new HashMap<>();

        /** The fire the unit tends, or null. */
        @Nullable
        public BlockPos fireFor(Mob unit) {
            return squads.get(unit.getUUID());
        }

        /** Whether the unit is in a fire squad. */
        public boolean inSquad(Mob unit) {
            return squads.containsKey(unit.getUUID());
        }
    }

    /** The glow pods that light the colony. */
    public static final class GlowPods {
        /** Glow pods are counted this far around the Core. */
        private static final int RADIUS = 16;

        /** Text about the light. */
        public String status(CoreBlockEntity core, ServerLevel level) {
            int glow = 0;
            int light = 0;
            BlockPos at = core.getBlockPos();
            for (BlockPos pos : BlockPos.betweenClosed(at.offset(-RADIUS, -2, -RADIUS), at.offset(RADIUS, RADIUS, RADIUS))) {
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (state.is(ModBlocks.GLOW_POD)) {
                    glow++;
                } else if (state.is(ModBlocks.LIGHT_POD)) {
                    light++;
                }
            }
            return glow + (glow == 1 ? " glow pod, " : " glow pods, ") + light
                    + (light == 1 ? " light pod" : " light pods") + " within " + RADIUS + " blocks";
        }
    }

    /** The Core's worms. */
    public static final class Worms {
        private final CoreBlockEntity core;

        Worms(CoreBlockEntity core) {
            this.core = core;
        }

        /** Text about the worms. */
        public String status(ServerLevel level) {
            List<CoreWormEntity> worms = level.getEntitiesOfClass(CoreWormEntity.class,
                    new AABB(core.getBlockPos()).inflate(Phase8Creatures.RANGE), core::ownsUnit);
            return Integer.toString(worms.size());
        }
    }
}
