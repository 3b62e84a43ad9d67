package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyCoreRebuild;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyGiftBlocks;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyJobAsks;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyMending;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.ColonyRoomTending;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreGroundNavigation;
import dev.obriro.colony.CoreItemPickup;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreMoveControl;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.colony.UnitExploring;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.colony.WorkerRole;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.ai.CoreGatherWork;
import dev.obriro.entity.ai.CoreGiftBlockWork;
import dev.obriro.entity.ai.CoreGroveWork;
import dev.obriro.entity.ai.CoreHaulWork;
import dev.obriro.entity.ai.CoreMaintenanceAccess;
import dev.obriro.entity.ai.CoreMaintenanceWork;
import dev.obriro.entity.ai.CoreMineWork;
import dev.obriro.entity.ai.CoreProductionWork;
import dev.obriro.entity.ai.CoreRoomSalvageWork;
import dev.obriro.entity.ai.CoreRoomTendWork;
import dev.obriro.entity.ai.CoreSpoilWork;
import dev.obriro.entity.ai.CoreStockpileWork;
import dev.obriro.entity.ai.CoreStructureLootWork;
import dev.obriro.entity.ai.CoreTemporaryWayWork;
import dev.obriro.entity.ai.CoreTurretDeployment;
import dev.obriro.entity.ai.CoreUnitFood;
import dev.obriro.entity.ai.CoreWorkerSleep;
import dev.obriro.registry.ModEntities;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import org.jetbrains.annotations.Nullable;

/** The colony's labourer ("Gardener"): it takes jobs from its Core and carries a pack. */
public class CoreWorkerEntity extends PathfinderMob implements CoreLaborer, ColonyWithering.Withers, UnitTools.Shows {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreWorkerEntity.class, EntityDataSerializers.BOOLEAN);

    /** The stack shown carried, synced for UnitTools. */
    private static final EntityDataAccessor<ItemStack> DATA_CARRIED = SynchedEntityData.defineId(CoreWorkerEntity.class, EntityDataSerializers.ITEM_STACK);

    /** The working pose, synced for UnitTools. */
    private static final EntityDataAccessor<Boolean> DATA_WORKING = SynchedEntityData.defineId(CoreWorkerEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** The pack; it may be swapped for a bigger one. */
    private SimpleContainer inventory = new SimpleContainer(9);

    /** The role it leans toward; a new worker is general. */
    private WorkerRole role = WorkerRole.GENERAL;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /** The pack's size before any crafter upgrade. */
    private static final int PACK = 9;

    /** How often an idle worker looks for a job its role leans toward. */
    private static final int PREFERRED_LOOK_TICKS = 20;

    // One of each work executor: they keep per-worker state between ticks.
    private final CoreMaintenanceWork maintenance = new CoreMaintenanceWork();
    private final CoreStockpileWork stockpile = new CoreStockpileWork();
    private final CoreProductionWork production = new CoreProductionWork();
    private final CoreRoomTendWork tending = new CoreRoomTendWork();
    private final CoreRoomSalvageWork salvage = new CoreRoomSalvageWork();
    private final CoreGiftBlockWork gifts = new CoreGiftBlockWork();
    private final CoreStructureLootWork structureLoot = new CoreStructureLootWork();
    private final CoreTemporaryWayWork temporaryWays = new CoreTemporaryWayWork();
    private final CoreGatherWork gathering = new CoreGatherWork();
    private final UnitExploring exploring = new UnitExploring();

    /** The drag of the body it pulls, kept on both sides (the client draws it); null when it pulls none. */
    @Nullable
    private ColonyCarry.Drag drag;

    public CoreWorkerEntity(EntityType<? extends CoreWorkerEntity> type, Level level) {
        super(type, level);
        this.moveControl = new CoreMoveControl(this);
    }

    /** Its own spawn egg, as the template CoreSubCoreEntity gives. */
    @Override
    public ItemStack getPickResult() {
        return ModEntities.eggOf(getType());
    }

    /** Colony units walk with the colony's navigation, which keeps to one-lane passages. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new CoreGroundNavigation(this, level);
    }

    /** Health, walking speed for CoreMoveControl and a follow range that reaches across a colony. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_CARRIED, ItemStack.EMPTY);
        builder.define(DATA_WORKING, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // This runs during the super constructor, before the wither field is assigned.
        if (wither != null) {
            wither.synced(key);
        }
    }

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return wither;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new WorkGoal());
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                        @Nullable SpawnGroupData data) {
        obriRo$joinOnSpawn(level, reason);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public void tick() {
        // While withering, the clock replaces the whole tick.
        if (wither.tick()) {
            return;
        }
        super.tick();
        // A body riding the worker is dragged behind it.
        Entity body = ColonyCarry.carried(this);
        if (body == null) {
            drag = null;
        } else {
            if (drag == null || !drag.follows(body)) {
                drag = new ColonyCarry.Drag(body, body.getYRot());
            }
            drag.tick(this, body);
        }
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // A working worker shows what it carries in its hand (client side).
        return level().isClientSide ? UnitTools.shownInHand(this, slot, super.getItemBySlot(slot)) : super.getItemBySlot(slot);
    }

    /** The whole working day: the executors in entity/ai, in the order their claims imply. */
    private final class WorkGoal extends Goal {
        WorkGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return isAlive() && level() instanceof ServerLevel && !ColonyWithering.withering(CoreWorkerEntity.this);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            ColonyJobAsks.during(CoreWorkerEntity.this, () -> work((ServerLevel) level()));
        }
    }

    /** One tick of work; each step returns once it drove the worker. */
    private void work(ServerLevel level) {
        UnitMind.observe(this);
        UnitTools.tick(this);
        inventory = ColonyCrafterUpgrades.pack(this, inventory, PACK);
        CoreItemPickup.tick(this, inventory);
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        if (core == null) {
            // A Worker of a dead colony may rebuild its Core at the Grafting Root.
            ColonyCoreRebuild.step(this, level);
            return;
        }
        if (isSleeping() && CoreWorkerSleep.stayAsleep(this, level)) {
            return;
        }
        // An offering held up, or a container visit, keeps the worker standing.
        if (UnitContainerUse.hold(this)) {
            return;
        }
        // Carrying a SubCore egg drops every other job (the carrier was chosen with its job abandoned).
        if (core.subCores().carry(core, this) || ColonyMending.mend(this, core) || core.phase8Creatures().bring(this)
                || CoreUnitFood.tick(this, core)) {
            return;
        }
        if (CoreWorkerSleep.bedtime(this, core)) {
            CoreWorkerSleep.goToBed(this, core);
            return;
        }
        if (CoreTurretDeployment.tick(this, core)) {
            return;
        }
        claimPreferred(core);
        // Maintenance first climbs down a lighting pillar; stockpile only continues a job handed to it;
        // the others claim their own kind of job. Production takes the rest of the queue.
        if (maintenance.tick(this, core) || stockpile.tick(this, core) || tending.tick(this, core)
                || salvage.tick(this, core) || gifts.tick(this, core) || structureLoot.tick(this, core)
                || temporaryWays.tick(this, core) || CoreGroveWork.tick(this, core, level)
                || CoreHaulWork.tick(this, core, level)) {
            return;
        }
        // A full pack is emptied before production fetches more: surplus onto the spoil, the rest into storage.
        if (CoreSpoilWork.tick(this, inventory, core, false) || CoreHaulWork.full(inventory) && CoreHaulWork.store(this, core, true)
                || production.tick(this, core, inventory, true) || gathering.tick(this, core, level)) {
            return;
        }
        // A pickaxe in the pack is taken in hand for the mine and the quarry pit.
        UnitTools.hold(this, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        // With none, a stored one is fetched while the mine or the quarry pit has work, as the farm fetches its hoe.
        if (!CoreMineWork.pickaxe(this) && (core.mineForWork() >= 0 || core.quarry().openIndex() >= 0) && fetchPickaxe(core)) {
            return;
        }
        if (CoreMineWork.canServe(this, core) && CoreMineWork.digNextStep(this, core) != CoreMineWork.Result.NONE) {
            return;
        }
        // The open quarry pit takes a pickaxe the mine does not.
        if (dev.obriro.entity.ai.CoreQuarryPitWork.digNext(this, core) != dev.obriro.entity.ai.CoreQuarryPitWork.Result.NONE) {
            return;
        }
        if (exploring.active() ? exploring.tick(core, level, this)
                : core.explorationNeed() != null && exploring.start(core, level, this)) {
            return;
        }
        CoreSpoilWork.tick(this, inventory, core, true);
    }

    /** Walks to the best stored pickaxe and takes it into the pack; false when none is stored. */
    private boolean fetchPickaxe(CoreBlockEntity core) {
        Item best = core.bestStoredTool(ItemTags.PICKAXES);
        BlockPos source = best == Items.AIR ? null : core.storageSource(best).orElse(null);
        if (source == null) {
            return false;
        }
        UnitMind.think(this, "Fetching a pickaxe from storage", source);
        if (!core.storageInReach(this, source)) {
            moveToWorkPosition(source);
            return true;
        }
        ItemStack left = SharedStorage.insert(inventory, core.takeBestStoredTool(this, ItemTags.PICKAXES));
        if (!left.isEmpty()) {
            spawnAtLocation(left);
        }
        return true;
    }

    /** With no job held, claims the job its role leans toward, if any it could take. */
    private void claimPreferred(CoreBlockEntity core) {
        if (role == WorkerRole.GENERAL || (tickCount + getId()) % PREFERRED_LOOK_TICKS != 0
                || core.claimedJob(this).isPresent()) {
            return;
        }
        core.claimNextJob(this, job -> role.prefers(job) && whyNotJob(core, job) == null);
    }

    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        this.corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(level());
    }

    @Override
    public UUID obriRo$getCoreId() {
        return coreId;
    }

    @Override
    public void obriRo$setCoreId(UUID id) {
        this.coreId = id;
    }

    @Override
    public EntityDataAccessor<ItemStack> obriRo$carriedData() {
        return DATA_CARRIED;
    }

    @Override
    public EntityDataAccessor<Boolean> obriRo$workingData() {
        return DATA_WORKING;
    }

    @Override
    public SimpleContainer inventory() {
        return inventory;
    }

    /** The worker's current role. */
    public WorkerRole role() {
        return role;
    }

    public void setRole(WorkerRole role) {
        this.role = role;
    }

    /** Why the worker could not take the job; null when it could. */
    @Nullable
    public String whyNotJob(CoreBlockEntity core, ColonyJob job) {
        // The same predicates the executors pass to claimNextJob.
        if (ColonyMaintenance.isJob(job)) {
            String why = CoreMaintenanceWork.whyNot(this, core, job);
            return "can start".equals(why) ? null : why;
        }
        if (ColonyRoomTending.isJob(job)) {
            return CoreRoomTendWork.startable(this, core, job) ? null : "nothing it could do in that room now";
        }
        if (ColonyRoomSalvage.isJob(job) || ColonyTemporaryWays.isJob(job)) {
            return null;
        }
        if (ColonyGiftBlocks.isJob(job)) {
            return core.giftBlocks().canTake(this, job) ? null : "cannot break that gift block";
        }
        if (ColonyStructureLoot.isJob(job)) {
            return inventory.isEmpty() ? null : "takes chest jobs only with an empty pack";
        }
        if (ColonyGrove.isPlantJob(job) || ColonyGrove.isHarvestJob(job)) {
            return CoreGroveWork.canStart(this, core, job) ? null : "no Core sapling to plant or no tree to harvest";
        }
        if (ColonyStockpile.isJob(job)) {
            return "stockpile jobs are handed out by the Core";
        }
        if (job.type() == ColonyJobType.ITEM) {
            return gathering.canStart(this, core, job) ? null : "no source on the land it could break, or storage holds it";
        }
        if (CoreHaulWork.canStart(this, core, job)) {
            return null;
        }
        if (core.canPerformProduction(job, inventory)) {
            return null;
        }
        return CoreBlockEntity.isProductionJob(job) ? "lacks what the job needs" : "no Worker work takes this job";
    }

    /** Moves the worker to a position it can work from. */
    public void moveToWorkPosition(BlockPos pos) {
        // Inside the Core's site, a worker first gets out by the access routes when the work lies outside.
        if (level() instanceof ServerLevel level) {
            CoreBlockEntity core = obriRo$getCore(level).orElse(null);
            if (core != null && !CoreWayfinder.outsideSite(core, blockPosition()) && CoreWayfinder.outsideSite(core, pos)
                    && CoreMaintenanceAccess.escape(this, core)) {
                return;
            }
        }
        CoreMovement.moveToWorkPosition(this, pos);
    }

    /** The drag of a body this worker pulls, or null. */
    @Nullable
    public ColonyCarry.Drag obriRo$drag() {
        return drag;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) {
            tag.putLong("CorePos", corePos.asLong());
        }
        if (coreId != null) {
            tag.putUUID("CoreIdentity", coreId);
        }
        tag.putString("Role", role.name());
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("Slot", (byte) slot);
                entry.put("Item", stack.save(registryAccess()));
                items.add(entry);
            }
        }
        tag.put("Inventory", items);
        tag.putInt("PackSize", inventory.getContainerSize());
        production.save(tag);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        role = WorkerRole.parse(tag.getString("Role"));
        // A pack saved bigger than the base size is grown so every stack fits again.
        inventory = ColonyCrafterUpgrades.forLoad(new SimpleContainer(PACK), tag.getInt("PackSize"));
        ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < inventory.getContainerSize()) {
                inventory.setItem(slot, ItemStack.parseOptional(registryAccess(), entry.getCompound("Item")));
            }
        }
        production.load(tag);
        wither.load(tag);
    }
}
