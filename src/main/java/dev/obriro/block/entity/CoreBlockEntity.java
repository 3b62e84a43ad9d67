package dev.obriro.block.entity;

import dev.obriro.colony.ColonyBedroom;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyClaims;
import dev.obriro.colony.ColonyCraftRecipe;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyGiftBlocks;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyMine;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyQuarry;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.ColonyRoadNetwork;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.ColonyRoomTending;
import dev.obriro.colony.ColonyRoomType;
import dev.obriro.colony.ColonyStanding;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.ColonyVeinAnger;
import dev.obriro.colony.ColonyWorldSense;
import dev.obriro.colony.RoomBounds;
import dev.obriro.colony.RoomPlacement;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlockEntities;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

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
    private final Phase8Creatures phase8Creatures = new Phase8Creatures();
    private final Fires fires = new Fires();
    private final GlowPods glowPods = new GlowPods();
    private final Worms worms = new Worms();

    public CoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CORE, pos, state);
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

    // Identity and persistence

    /** Replaces all state with a saved Core's memory, keeping its id. */
    public void load(CompoundTag tag) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The Core's full save, without the block entity metadata. */
    public CompoundTag saveWithoutMetadata() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Pays a rebuild, counts it and drops the SubCores lost since the egg broke. */
    public void rebuilt(ServerLevel level, long costTenths, List<?> lostSubCores) {
        throw new UnsupportedOperationException("not written yet");
    }

    // Phase, hatching, status lines

    /** Forces the phase (debug). */
    public void setPhaseForDebug(ColonyPhase phase) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Fast-forwards the Core's day-based clocks (debug). */
    public void advanceDaysForDebug(int days) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the Heart has broken out. */
    public boolean hatched() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Lets the Heart break out now (debug); false when it could not. */
    public boolean hatchForDebug() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The live Heart, or null. */
    @Nullable
    public CoreHeartEntity heart() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Text about the Heart. */
    public String heartStatus() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Extra bodies of that kind on top of the phase's starting count. */
    public int heartExtra(ColonyReinforcements.Kind kind) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A SubCore stood: the Core enters SPREADING (once). */
    public void enterSpreading() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the colony is over (its egg broken). */
    public boolean colonyOver() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What the next phase waits for, or null. */
    @Nullable
    public String nextPhaseBlocker() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Tenths needed for the DEVELOPMENT feeding goal. */
    public static long phase1FeedGoal() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Tenths needed for the AWAKENING feeding goal. */
    public static long phase3FeedGoal() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the initial shell sphere is finished. */
    public boolean initialShellComplete() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The initial shell sphere. */
    public ColonyInitialSphere initialSphere() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** One-line status. */
    public String statusLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Lens line about the dome. */
    public String domeLensLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Lens line about the bulb. */
    public String bulbLensLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Rooms and their construction states. */
    public String roomStatusLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Food still digesting, with its own leading separator, or empty. */
    public String digestNote() {
        throw new UnsupportedOperationException("not written yet");
    }

    // Biomass

    /** The biomass account. */
    public ColonyBiomass biomass() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Sets the biomass (tenths). */
    public void setBiomass(long tenths) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Spends biomass (tenths); false when short. */
    public boolean spendBiomass(long tenths) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Spends biomass beyond what is kept for the next SubCore; false when short. */
    public boolean spendBiomassBeyondSubCore(long tenths) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Biomass (tenths) kept for the next SubCore. */
    public long biomassKeptForSubCore() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Earns biomass (tenths) from a source. */
    public void earn(long tenths, ColonyBiomass.Earned source) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Feeds the Core; false when it does not take the food. */
    public boolean feed(ItemStack food) {
        throw new UnsupportedOperationException("not written yet");
    }

    // Shared storage

    /** Count of an item across shared storage. */
    public int countStored(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Removes count of the item from storage, all or nothing. */
    public boolean consumeStored(Item item, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether storage can take the whole stack. */
    public boolean canInsertStored(ItemStack stack) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Inserts into storage; returns the leftover. */
    public ItemStack insertStored(ItemStack stack) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Takes up to max of the item from storage in reach of the unit. */
    public ItemStack takeStoredNear(Mob unit, Item item, int max) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Takes the best stored tool of the tag. */
    public ItemStack takeBestStoredTool(CoreWorkerEntity worker, TagKey<Item> tag) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The best stored tool of the tag; AIR when none. */
    public Item bestStoredTool(TagKey<Item> tag) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where a stored item can be fetched. */
    public Optional<BlockPos> storageSource(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where the stack would be stored. */
    public Optional<BlockPos> storageDestination(ItemStack stack) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where a unit takes its cargo to deposit it. */
    public BlockPos storageDestination(Container cargo) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the unit may use that storage from where it stands. */
    public boolean storageInReach(Mob unit, BlockPos storage) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Moves what fits of the unit's cargo into storage. */
    public void depositFromUnit(Mob unit, Container cargo) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether storage takes none of the cargo. */
    public boolean keepsNoMoreOf(Mob unit, Container cargo) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the cargo holds only items the unit may keep. */
    public boolean keepsOnly(Container cargo) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the stored amount of this block item is surplus. */
    public boolean bulkSurplus(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Free slots across storage. */
    public int freeStorageSlots() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether storage refused an insert recently. */
    public boolean storageRecentlyFull() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A free spot for an overflow chest near the Core, or null. */
    @Nullable
    public BlockPos overflowChestSpot(ServerLevel level) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the storage room is finished. */
    public boolean hasFunctionalStorageRoom() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Chest positions of the storage room. */
    public List<BlockPos> usableColonyStoragePositions() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Bounds of the storage room, or null. */
    @Nullable
    public RoomBounds storageRoomBounds() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the position is one of the colony's storage containers. */
    public boolean isColonyStorage(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Storage changed outside the Core's own operations. */
    public void storageChangedOutside() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Puts the storage-room test supplies in place (debug). */
    public void prepareStorageRoomForDebug() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The crafter at a room's supply point offering the item. */
    public BlockPos roomSupplySource(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Shows a unit using the container at pos. */
    public void showContainerUse(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The Grafting Root used for rebuilds, or null while it grows. */
    @Nullable
    public CoreCrafterBlockEntity crafterForRebuilds() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where the Grafting Root stands. */
    public BlockPos coreCrafterSpot() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Asks units to haul the shortfall of the item to the crafter. */
    public void haulRebuildMaterials(ServerLevel level, CoreCrafterBlockEntity crafter, Item item, int shortfall) {
        throw new UnsupportedOperationException("not written yet");
    }

    // Jobs and requests

    /** The queued jobs. */
    public List<ColonyJob> colonyJobs() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The job the unit holds. */
    public Optional<ColonyJob> claimedJob(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Claims the next job the unit can do. */
    public Optional<ColonyJob> claimNextJob(Mob unit, Predicate<ColonyJob> can) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Claims the job the unit can do that it prefers most. */
    public Optional<ColonyJob> claimNextJob(Mob unit, Predicate<ColonyJob> can, Comparator<ColonyJob> preference) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Renews the unit's claim on the job. */
    public void renewJobClaim(Mob unit, UUID jobId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Records progress on the job at a position. */
    public void advanceJob(Mob unit, UUID jobId, int amount, BlockPos at) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The unit gives the job up. */
    public void abandonJob(Mob unit, UUID jobId, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Returns the claim so another unit may take the job. */
    public void releaseJob(Mob unit, UUID jobId, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Cancels an open job. */
    public void cancelJob(ColonyJob job, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Cancels a room-tending job. */
    public void cancelTendJob(ColonyJob job, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Queues a gift-block job. */
    public void addGiftJob(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Queues a room-salvage job. */
    public void addSalvageJob(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Queues the stockpile job. */
    public void addStockpileJob(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Queues a structure-loot job. */
    public void addStructureLootJob(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Queues a room-tending job. */
    public void addTendJob(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether an open job of the kind waits for this worker at the Core. */
    public boolean awaitsAtCore(CoreWorkerEntity worker, Predicate<ColonyJob> kind) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the unit can only take the job at the Core. */
    public boolean takenOnlyAtCore(Mob unit, ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Records how many of the job's items the unit carries. */
    public void recordCarriedCargo(Mob unit, ColonyJob job, int carried) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the job hauls food to feed the Core. */
    public static boolean isFeedHaul(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A request raised by a worker. */
    public void submitColonyRequest(CoreWorkerEntity worker, Item item, int count, ColonyRequest.Priority priority, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** An item request raised by a worker. */
    public void submitItemRequest(CoreWorkerEntity worker, Item item, int count, ColonyRequest.Priority priority, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Sets one standing request row to exactly count; 0 withdraws it. */
    public void roomTendingRow(Item item, int count, ColonyRequest.Priority priority, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The open requests. */
    public List<ColonyRequest> wantedRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** How much of the request is fulfilled. */
    public int requestProgress(ColonyRequest request) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether an open request or job still needs the item. */
    public boolean hasUnfulfilledRequestFor(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether an ender pearl is wanted now. */
    public boolean wantsEnderPearl() {
        throw new UnsupportedOperationException("not written yet");
    }

    // Production

    /** Whether the job belongs to production work. */
    public static boolean isProductionJob(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether this cargo can do this production job. */
    public boolean canPerformProduction(ColonyJob job, SimpleContainer cargo) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Count of the product in the cargo. */
    public static int productionCargoCount(Container cargo, Item output) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A stored item matching the ingredient, or null. */
    @Nullable
    public Item productionIngredient(Predicate<ItemStack> matches) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Stored amount this job may take without starving a more important craft. */
    public int spareIngredient(ServerLevel level, ColonyJob job, ColonyCraftRecipe.Ingredient ingredient) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Crafts at the station; true on progress. */
    public boolean craftProduction(Mob unit, SimpleContainer cargo, ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Crafts another batch while product waits; true on progress. */
    public boolean craftAhead(Mob unit, SimpleContainer cargo, ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The craft this job's product waits on, or null. */
    @Nullable
    public ColonyJob craftWaitingOn(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Hands the crafted output on to the waiting craft. */
    public boolean handOnCraftedOutput(Mob unit, ColonyJob job, ColonyJob waiting) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Places a crafted chest as new storage; true on progress. */
    public boolean installCraftedChest(Mob unit, SimpleContainer cargo, ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Places the carried item at the job's destination; true when placed. */
    public boolean placeProduction(Mob unit, SimpleContainer cargo, ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the stack is a reserve tool that stays with the unit. */
    public static boolean isSphereReserveTool(ItemStack stack) {
        throw new UnsupportedOperationException("not written yet");
    }

    // Exploration

    /** Reserves a frontier chunk for the unit, or null. */
    @Nullable
    public ChunkPos beginExploration(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Renews the reservation; false when it ended. */
    public boolean renewExploration(Mob unit, ChunkPos chunk) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The unit explored the chunk. */
    public void finishExploration(Mob unit, ChunkPos chunk) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Hands the chunk back. */
    public void abandonExploration(Mob unit, ChunkPos chunk, boolean cooldown) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** An explorable item open jobs need that the land lacks, or null. */
    @Nullable
    public Item explorationNeed() {
        throw new UnsupportedOperationException("not written yet");
    }

    // Rooms

    /** The room of that type, or null. */
    @Nullable
    public ColonyRoomProject room(ColonyRoomType type) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** All room projects. */
    public List<ColonyRoomProject> rooms() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** All rooms except this one. */
    public List<ColonyRoomProject> roomsOtherThan(ColonyRoomProject room) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The room under construction, or null. */
    @Nullable
    public ColonyRoomProject buildingRoom() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the room stands. */
    public static boolean roomStands(ColonyRoomProject room) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The item a placement is made of; AIR when unknown. */
    public static Item roomMaterial(RoomPlacement placement) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the block belongs to a colony room. */
    public boolean isColonyRoomBlock(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the position is reserved for a room under construction. */
    public boolean isReservedRoomConstruction(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the position is part of a planned room. */
    public boolean isPlannedRoomPosition(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the colony laid the infested ground at pos. */
    public boolean laidGround(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    // Spoil pyramids

    /** The pyramid kind for a block item, or null. */
    @Nullable
    public static SpoilKind spoilKind(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The nearest open cell of the item's pyramid, or null. */
    @Nullable
    public BlockPos spoilCell(Item item, BlockPos from) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Records a block placed on a pyramid. */
    public void placedSpoil(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the position is part of a pyramid. */
    public boolean isSpoilBlock(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The pyramid heaps. */
    public Iterable<BlockPos> spoilHeaps() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ground reserved for pyramids. */
    public Iterable<RoomBounds> spoilReservedBounds() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Pyramid and mine footprints. */
    public Iterable<RoomBounds> spoilAndMineBounds() {
        throw new UnsupportedOperationException("not written yet");
    }

    // Mine, quarry, senses

    /** Index of the mine to work, -1 when none fits. */
    public int mineForWork() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether no mine can serve. */
    public boolean mineCannotServe() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ores out of reach. */
    public int unreachableOreCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Stored torches spare beyond surface lighting. */
    public int availableFieldTorches() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What the Core senses underground. */
    public ColonyWorldSense worldSense() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A player mined the colony's flesh. */
    public void onFleshMined(Player player) {
        throw new UnsupportedOperationException("not written yet");
    }

    // Units and turrets

    /** Whether the body belongs to this colony. */
    public boolean ownsUnit(Entity unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A player attacked one of its units. */
    public void onUnitAttacked(Player player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Births paid for that wait for a free slot. */
    public int pendingPopulationCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Links and introduces a rebuilt body at a position. */
    public void spawnReinforcement(Entity entity, BlockPos at) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a core turret may exist. */
    public boolean coreTurretAllowed() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The roof turret's cell. */
    public BlockPos roofTurretSpot() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where the worker can fetch a turret kit. */
    public Optional<BlockPos> roofTurretKitSource(CoreWorkerEntity worker) {
        throw new UnsupportedOperationException("not written yet");
    }

    // Standing and anger

    /** Whether the colony is angry at the player. */
    public boolean isAngryAt(Player player) {
        throw new UnsupportedOperationException("not written yet");
    }

    // Colony parts

    /** The carcasses. */
    public ColonyCarcasses carcasses() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The grove. */
    public ColonyGrove grove() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The temporary ways. */
    public ColonyTemporaryWays temporaryWays() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The tendrils. */
    public ColonyTendrils tendrils() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Cells colony growth must leave alone. */
    public boolean tendrilsKeepOff(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The vein anger. */
    public ColonyVeinAnger veinAnger() {
        throw new UnsupportedOperationException("not written yet");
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
        /** Sets the tree stage (debug). */
        public void setForDebug(CoreBlockEntity core, ServerLevel level, boolean grown) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** Text about the tree stage. */
        public String status(CoreBlockEntity core) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** The Phase 8 creatures of a Core. */
    public static final class Phase8Creatures {
        /** What the next phase waits for. */
        public String goalLine(CoreBlockEntity core) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** Text about the creatures. */
        public String status() {
            throw new UnsupportedOperationException("not written yet");
        }

        /** The Guardians. */
        public Collection<CoreGuardianEntity> guardians() {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** Fires the colony's units tend, and the squads sent to them. */
    public static final class Fires {
        /** The fire the unit tends, or null. */
        @Nullable
        public BlockPos fireFor(Mob unit) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** Whether the unit is in a fire squad. */
        public boolean inSquad(Mob unit) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** The glow pods that light the colony. */
    public static final class GlowPods {
        /** Text about the light. */
        public String status(CoreBlockEntity core, ServerLevel level) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** The Core's worms. */
    public static final class Worms {
        /** Text about the worms. */
        public String status(ServerLevel level) {
            throw new UnsupportedOperationException("not written yet");
        }
    }
}
