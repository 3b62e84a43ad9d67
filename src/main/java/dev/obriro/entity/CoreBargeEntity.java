package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.UnitAgenda;
import dev.obriro.colony.job.ColonyJob;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** The Scout Guard: a bowman. */
public class CoreBargeEntity extends AbstractSkeleton implements CoreLaborer, ColonyWithering.Withers, RangedAttackMob {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreBargeEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** The pack; it may be swapped for a bigger one. */
    private SimpleContainer inventory = new SimpleContainer(9);

    /** The errand it is on. */
    private final UnitAgenda agenda = new UnitAgenda();

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    public CoreBargeEntity(EntityType<? extends CoreBargeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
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
    public SimpleContainer inventory() {
        return inventory;
    }

    /** The unit's errand. */
    public UnitAgenda agenda() {
        return agenda;
    }

    /** Why the unit could not take the job; null when it could. */
    @Nullable
    public String whyNotJob(CoreBlockEntity core, ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it is looking for work. */
    public boolean seekingWork() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A unit direction leading a moving target for an arrow of this speed. */
    public static Vec3 leadAim(Vec3 eye, LivingEntity target, double speed) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        throw new UnsupportedOperationException("not written yet");
    }
}
