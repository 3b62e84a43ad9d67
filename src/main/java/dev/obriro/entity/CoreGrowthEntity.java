package dev.obriro.entity;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** A Growth: the pod a new body ripens in. */
public class CoreGrowthEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreGrowthEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    public CoreGrowthEntity(EntityType<? extends CoreGrowthEntity> type, Level level) {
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

    /** Colour the hatch or death burst starts with. */
    public static final Vector3f BURST_PURPLE_RED = new Vector3f(0.55F, 0.12F, 0.62F);

    /** Colour the hatch or death burst fades to. */
    public static final Vector3f BURST_RED_PURPLE = new Vector3f(0.72F, 0.06F, 0.12F);

    /** The kind of body a Growth carries: its pod size and names. */
    public enum Kind {
        WORKER(1.0F, 1.0F, true, "worker", "Gardener"),
        BRUTE(1.1F, 1.1F, true, "brute", "Brute Guard"),
        BARGE(1.0F, 1.05F, true, "barge", "Scout Guard"),
        TURRET(1.2F, 0.9F, false, "turret", "Seedpod Launcher"),
        SUB_CORE(1.3F, 1.0F, false, "sub_core", "SubCore");

        /** Pod scale across and up. */
        public final float width, height;
        /** Whether the pod has the tall shape. */
        public final boolean tall;
        /** Short name. */
        public final String label;
        private final String displayName;

        Kind(float width, float height, boolean tall, String label, String displayName) {
            this.width = width;
            this.height = height;
            this.tall = tall;
            this.label = label;
            this.displayName = displayName;
        }

        /** Name for players. */
        public String displayName() {
            return displayName;
        }
    }

    /** An unspawned Growth at the body's position that carries the body for the Core, or null. */
    @Nullable
    public static CoreGrowthEntity enclose(ServerLevel level, Entity body, BlockPos corePos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a loaded Growth of that Core carries the body. */
    public static boolean carrying(ServerLevel level, BlockPos corePos, UUID body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a Growth within radius of pos carries the body. */
    public static boolean carryingNear(ServerLevel level, BlockPos pos, double radius, UUID body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What would stop it taking root where it stands, or null when the spot is fine. */
    @Nullable
    public String uprooted(ServerLevel level) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The kind of body it carries. */
    public Kind kind() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ripeness from 0 to 1. */
    public float getProgress(float partialTick) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Size factor from ripeness. */
    public static float swell(float progress) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Heartbeat clock in ticks. */
    public float beatTicks(float partialTick) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Lines about what is brewing, for the viewing player. */
    public List<Component> brewing(Player viewer) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where it is and how close to hatching. */
    public String lensLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether something holds it. */
    public boolean held() {
        throw new UnsupportedOperationException("not written yet");
    }
}
