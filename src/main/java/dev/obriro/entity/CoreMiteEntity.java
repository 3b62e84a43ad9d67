package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreInfection;
import dev.obriro.registry.ModEntities;
import dev.obriro.colony.CoreLinked;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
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

    /** How far a mite looks for a body to infect. */
    private static final double SEEK = 24.0;

    /** A mite that finds no body in this long dies (two minutes). */
    private static final int LIFE_TICKS = 2400;

    /** Ticks between hops. */
    private static final int HOP_TICKS = 10;

    /** Spread of the mites let out by a SubCore, in blocks from its trunk. */
    private static final double SPREAD = 1.5;

    public CoreMiteEntity(EntityType<? extends CoreMiteEntity> type, Level level) {
        super(type, level);
    }

    /** Its own spawn egg, as the template CoreSubCoreEntity gives. */
    @Override
    public ItemStack getPickResult() {
        return ModEntities.eggOf(getType());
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
    public void tick() {
        if (wither.tick()) {
            return;
        }
        super.tick();
        if (!(level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }
        if (tickCount > LIFE_TICKS) {
            kill();
            return;
        }
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        LivingEntity body = prey(level, core);
        if (body == null) {
            return;
        }
        // Close enough: it burrows in and is gone.
        if (getBoundingBox().inflate(0.3).intersects(body.getBoundingBox())) {
            if (CoreInfection.infect(body, core)) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 0.2, getZ(), 6, 0.1, 0.1, 0.1, 0.02);
                discard();
            }
            return;
        }
        // Otherwise it hops toward the body.
        if (onGround() && (tickCount + getId()) % HOP_TICKS == 0) {
            Vec3 toward = new Vec3(body.getX() - getX(), 0.0, body.getZ() - getZ());
            Vec3 step = toward.lengthSqr() > 1.0E-4 ? toward.normalize().scale(0.35) : Vec3.ZERO;
            setDeltaMovement(step.x, 0.4, step.z);
            setYRot((float) (Math.atan2(step.z, step.x) * 180.0 / Math.PI) - 90.0F);
        }
    }

    /** The nearest body it could infect: in the mite area where one is set, else around the mite. */
    @Nullable
    private LivingEntity prey(ServerLevel level, @Nullable CoreBlockEntity core) {
        AABB area = core != null && core.subCores().miteAreaForTests() != null
                ? core.subCores().miteAreaForTests() : getBoundingBox().inflate(SEEK);
        return level.getEntitiesOfClass(LivingEntity.class, area, body -> body != this && body.isAlive()
                        && !(body instanceof CoreLinked) && !(body instanceof Player player && (player.isCreative() || player.isSpectator()))
                        && CoreInfection.canInfect(body))
                .stream().min(java.util.Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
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
        tag.putInt("Age", tickCount);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        tickCount = tag.getInt("Age");
        wither.load(tag);
    }

    /** A small, quick creature with little health. */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = LivingEntity.createLivingAttributes();
        builder.add(Attributes.MAX_HEALTH, 4.0);
        builder.add(Attributes.MOVEMENT_SPEED, 0.3);
        return builder;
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
        // Spread evenly around the SubCore's trunk, one step of a full turn per mite.
        double angle = 2.0 * Math.PI * index / Math.max(1, ColonySubCores.mites());
        BlockPos at = BlockPos.containing(sub.getX() + Math.cos(angle) * SPREAD, sub.getY() + 1.0,
                sub.getZ() + Math.sin(angle) * SPREAD);
        return fromCore(level, core, at);
    }

    /** An unspawned mite let out by the Core at a position. */
    @Nullable
    public static CoreMiteEntity fromCore(ServerLevel level, CoreBlockEntity core, BlockPos at) {
        CoreMiteEntity mite = ModEntities.MITE.create(level);
        if (mite == null) {
            return null;
        }
        mite.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        mite.obriRo$setCorePos(core.getBlockPos());
        mite.obriRo$setCoreId(core.coreId());
        return mite;
    }
}
