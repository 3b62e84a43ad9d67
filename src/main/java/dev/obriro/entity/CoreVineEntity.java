package dev.obriro.entity;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** The Wrapping Vine: it grabs and holds bodies. */
public class CoreVineEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    public CoreVineEntity(EntityType<? extends CoreVineEntity> type, Level level) {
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

    /** What the vine is doing. */
    public enum Mode {
        LURKING,
        TRAVELING
    }

    /** The vine's last attack. */
    public enum Action {
        NONE,
        WHIP,
        SPIN
    }

    /** Whether it is upgraded: longer, lower, harder to see. */
    public boolean upgraded() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The body it holds, or null. */
    @Nullable
    public LivingEntity held() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Synced id of the held body, -1 for none. */
    public int heldEntityId() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ticks the body has been held. */
    public int heldTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it keeps the body unhurt for a Guardian. */
    public boolean keptForGuardianNow() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Struggle hits counted in the current window. */
    public int struggleCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Held ticks before the squeeze starts. */
    public static int grappleDamageAfterTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Hits from inside that break the hold. */
    public static int struggleHits() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ticks within which those hits must land. */
    public static int struggleTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it is in its upgrade cocoon. */
    public boolean cocooned() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Game time the cocoon started. */
    public long cocoonAt() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** How long the cocoon lasts. */
    public int cocoonLength() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What it is doing. */
    public Mode mode() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its last attack. */
    public Action action() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Game time of its last attack. */
    public long actionAt() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ticks between attacks. */
    public static int cooldownTicks() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Synced point the held body is tethered to, or null. */
    @Nullable
    public Vec3 syncedHoldSpot() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Largest gaze deviation allowed while held, in degrees. */
    public static double holdLookDegrees() {
        throw new UnsupportedOperationException("not written yet");
    }
}
