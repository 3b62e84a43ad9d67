package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** A Mite let out by a standing SubCore or by the Core. */
public class CoreMiteEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreMiteEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    public CoreMiteEntity(EntityType<? extends CoreMiteEntity> type, Level level) {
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
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    /** An unspawned mite let out by a standing SubCore. */
    @Nullable
    public static CoreMiteEntity make(ServerLevel level, CoreBlockEntity core, CoreSubCoreEntity sub, int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** An unspawned mite let out by the Core at a position. */
    @Nullable
    public static CoreMiteEntity fromCore(ServerLevel level, CoreBlockEntity core, BlockPos at) {
        throw new UnsupportedOperationException("not written yet");
    }
}
