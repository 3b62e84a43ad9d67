package dev.obriro.entity;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;

import java.util.Optional;
import java.util.UUID;

import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyJobAsks;
import dev.obriro.entity.ai.CoreNearestTargetGoal;
import dev.obriro.entity.ai.CoreTurretDeployment;
import dev.obriro.registry.ModEntities;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.entity.PartEntity;
import org.jetbrains.annotations.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The Seedpod Launcher: a rooted turret that shoots homing bolts. */
public class CoreTurretEntity extends Mob implements CoreLinked, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreTurretEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** How far the flower is to open, 0 to 100; the client eases its own extension toward it. */
    private static final EntityDataAccessor<Byte> DATA_OPEN = SynchedEntityData.defineId(CoreTurretEntity.class, EntityDataSerializers.BYTE);

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /** Ticks between shots (or between bursts with the upgrade). */
    private static final int SHOT_TICKS = 40;

    /** The extension per tick while opening or closing. */
    private static final float OPEN_STEP = 0.1F;

    /** The raised pistil's extra hitbox. */
    private final CoreTurretPart part = new CoreTurretPart(this);
    private final CoreTurretPart[] parts = {part};

    /** Extension now and one tick ago, for interpolation. */
    private float open;
    private float openO;

    /** Ticks left before the next shot. */
    private int cooldown;

    /** Bolts left in the current burst, and ticks to the next one. */
    private int burstLeft;
    private int burstGap;

    public CoreTurretEntity(EntityType<? extends CoreTurretEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new ShootGoal());
        // Turrets never give up a target (CoreNearestTargetGoal).
        targetSelector.addGoal(1, new CoreNearestTargetGoal(this, 5));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                        @Nullable SpawnGroupData data) {
        obriRo$joinOnSpawn(level, reason);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /** A rooted launcher: it never moves and is never knocked back. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_OPEN, (byte) 0);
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
        // Rooted: no motion at all, and the body always faces where it was set down.
        setDeltaMovement(Vec3.ZERO);
        yBodyRot = yBodyRotO = getYRot();
        openO = open;
        float goal = entityData.get(DATA_OPEN) / 100.0F;
        open = open < goal ? Math.min(goal, open + OPEN_STEP) : Math.max(goal, open - OPEN_STEP);
        // The pistil's hitbox rises with the flower; closed, there is none.
        part.set(open > 0.0F ? new AABB(-0.25, getBbHeight(), -0.25, 0.25, getBbHeight() + 0.6 * open, 0.25) : null);
        if (!level().isClientSide) {
            entityData.set(DATA_OPEN, (byte) (getTarget() != null && getTarget().isAlive() ? 100 : 0));
        }
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(double dx, double dy, double dz) {
        // Rooted: never pushed.
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The part's id follows the turret's, as the loader's multipart entities number them.
        part.setId(id + 1);
    }

    @Override
    public void remove(RemovalReason reason) {
        // A departing turret frees its shell socket.
        if (!level().isClientSide) {
            CoreTurretDeployment.releaseSlot(this);
        }
        super.remove(reason);
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(ModEntities.TURRET_DEPLOYMENT);
    }

    /** Shoots homing bolts at its target, clears blocks in the way within reach. */
    private final class ShootGoal extends Goal {
        ShootGoal() {
            setFlags(EnumSet.of(Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return target != null && target.isAlive() && level() instanceof ServerLevel;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            ColonyJobAsks.during(CoreTurretEntity.this, () -> shoot((ServerLevel) level(), getTarget()));
        }
    }

    private void shoot(ServerLevel level, LivingEntity target) {
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        yHeadRot = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        if (corePos == null || open < 1.0F) {
            return;
        }
        if (burstLeft > 0 && --burstGap <= 0) {
            fire(level, target);
            burstLeft--;
            burstGap = ColonyCrafterUpgrades.burstGapTicks();
            return;
        }
        if (--cooldown > 0) {
            return;
        }
        cooldown = SHOT_TICKS;
        if (hasLineOfSight(target)) {
            fire(level, target);
            // With the colony's burst upgrade, the rest of the burst follows at its gap.
            if (ColonyCrafterUpgrades.colonyHas(this, ColonyCrafterUpgrades.Upgrade.TURRET_BURST)) {
                burstLeft = ColonyCrafterUpgrades.burstBolts() - 1;
                burstGap = ColonyCrafterUpgrades.burstGapTicks();
            }
            return;
        }
        // Out of sight: a breaching bolt clears the first block in the way, if it is within reach.
        HitResult hit = level.clip(new ClipContext(getEyePosition(), target.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
                && block.getBlockPos().distToCenterSqr(position()) <= CoreBoltEntity.breachRange() * CoreBoltEntity.breachRange()) {
            level.addFreshEntity(CoreBoltEntity.createBreaching(level, this, block.getBlockPos(), corePos));
        }
    }

    private void fire(ServerLevel level, LivingEntity target) {
        level.addFreshEntity(CoreBoltEntity.create(level, this, target, corePos));
        playSound(SoundEvents.SHULKER_SHOOT, 2.0F, (getRandom().nextFloat() - getRandom().nextFloat()) * 0.2F + 1.0F);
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
        tag.putInt("Cooldown", cooldown);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        cooldown = tag.getInt("Cooldown");
        wither.load(tag);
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

    /** How far the flower is open, 0 to 1. */
    public float extension(float partialTick) {
        return Mth.lerp(partialTick, openO, open);
    }

    /** The render offset while it attaches or moves. */
    public Optional<Vec3> getRenderPosition(float partialTick) {
        // Rooted where it was set down: it never attaches anew or moves, so there is no offset to draw.
        return Optional.empty();
    }
}
