package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.UnitTools;
import dev.obriro.colony.WorkerRole;
import dev.obriro.colony.job.ColonyJob;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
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

    public CoreWorkerEntity(EntityType<? extends CoreWorkerEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_CARRIED, ItemStack.EMPTY);
        builder.define(DATA_WORKING, false);
    }

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return wither;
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
        throw new UnsupportedOperationException("not written yet");
    }

    /** Moves the worker to a position it can work from. */
    public void moveToWorkPosition(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The drag of a body this worker pulls, or null. */
    @Nullable
    public ColonyCarry.Drag obriRo$drag() {
        throw new UnsupportedOperationException("not written yet");
    }
}
