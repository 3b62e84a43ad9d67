package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyJobAsks;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.CoreGroundNavigation;
import dev.obriro.colony.CoreItemPickup;
import dev.obriro.colony.CoreMoveControl;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.entity.ai.CoreBargeBowGoal;
import dev.obriro.entity.ai.CoreEscortGoal;
import dev.obriro.entity.ai.CoreHaulWork;
import dev.obriro.entity.ai.CoreQuarryWork;
import dev.obriro.entity.ai.CoreNearestTargetGoal;
import dev.obriro.entity.ai.CorePatrolGoal;
import dev.obriro.entity.ai.CoreSpoilWork;
import dev.obriro.entity.ai.CoreUnitFood;
import dev.obriro.colony.ColonyQuarry;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.UnitAgenda;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Items;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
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

    /** The pack's size before any crafter upgrade. */
    private static final int PACK = 9;

    /** Arrow speed in blocks per tick; the bow goal simulates its arc at the same speed. */
    private static final float ARROW_SPEED = 1.6F;

    /** The phase-2 quarry this barge digs. */
    private final CoreQuarryWork quarry = new CoreQuarryWork();

    public CoreBargeEntity(EntityType<? extends CoreBargeEntity> type, Level level) {
        super(type, level);
        this.moveControl = new CoreMoveControl(this);
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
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

    @Override
    protected void registerGoals() {
        // The bow goal is the barge's only attack, so no skeleton weapon goal competes with it.
        goalSelector.addGoal(1, new CoreBargeBowGoal(this));
        goalSelector.addGoal(2, new WorkGoal());
        goalSelector.addGoal(3, new CoreEscortGoal(this));
        goalSelector.addGoal(5, new CorePatrolGoal(this));
        targetSelector.addGoal(1, new CoreNearestTargetGoal(this, 10));
    }

    /** The bow goal above is the only attack, so the skeleton's stock weapon goals are never added. */
    @Override
    public void reassessWeaponGoal() {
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
    }

    /** The guard's errands between fights; each runs under the agenda so one errand is not cut by another. */
    private final class WorkGoal extends Goal {
        @Override
        public boolean canUse() {
            return isAlive() && level() instanceof ServerLevel && !ColonyWithering.withering(CoreBargeEntity.this);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            ColonyJobAsks.during(CoreBargeEntity.this, () -> work((ServerLevel) level()));
        }
    }

    /** Everything a barge does when it is not shooting. */
    private void work(ServerLevel level) {
        UnitMind.observe(this);
        UnitTools.tick(this);
        inventory = ColonyCrafterUpgrades.pack(this, inventory, PACK);
        CoreItemPickup.tick(this, inventory);
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        if (core == null || getTarget() != null) {
            return;
        }
        if (agenda.run(this, "guard", () -> ColonySubCores.guard(this, core))
                || agenda.run(this, "breach", () -> ColonyBreaches.guard(this, core))
                || agenda.run(this, "food", () -> CoreUnitFood.tick(this, core))
                || agenda.run(this, "storage", () -> CoreHaulWork.storeLivingMatter(this, core))) {
            return;
        }
        // In phase 2 the barge digs the open quarry pit.
        ColonyQuarry.Pit pit = core.phase().number() == 2 ? core.quarry().open() : null;
        if (pit != null && agenda.run(this, "quarry", () -> {
            quarry.tick(this, core, pit.chunk());
            return quarry.started();
        })) {
            return;
        }
        agenda.run(this, "spoil", () -> CoreSpoilWork.tick(this, inventory, core, true));
    }

    /** A skeleton body that sees far enough for the bow goal's 24-block range. */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractSkeleton.createAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 32.0);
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
        // A barge claims no queued job: it shoots, guards and digs the quarry.
        return "Scout Guards take no orders from the queue";
    }

    /** Whether it is looking for work. */
    public boolean seekingWork() {
        // Out on an errand (guarding, quarrying) counts as busy with work.
        return agenda.errand() != null;
    }

    /** A unit direction leading a moving target for an arrow of this speed. */
    public static Vec3 leadAim(Vec3 eye, LivingEntity target, double speed) {
        Vec3 motion = target.getDeltaMovement();
        Vec3 body = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        Vec3 aim = body;
        // A few rounds: where the target will be when the arrow gets there, lifted by the arrow's drop.
        for (int round = 0; round < 4; round++) {
            Vec3 ahead = body.add(motion.x * flightTicks(eye, aim, speed), 0.0, motion.z * flightTicks(eye, aim, speed));
            double ticks = flightTicks(eye, ahead, speed);
            // Gravity takes 0.05 per tick off the vertical speed, so the drop after n ticks is 0.05 * n(n+1)/2.
            aim = ahead.add(0.0, 0.05 * ticks * (ticks + 1.0) / 2.0, 0.0);
        }
        Vec3 direction = aim.subtract(eye);
        return direction.lengthSqr() < 1.0E-7 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
    }

    /** Ticks an arrow of that speed needs to cover the distance, with the 1% drag per tick. */
    private static double flightTicks(Vec3 from, Vec3 to, double speed) {
        double distance = from.distanceTo(to);
        // The arrow covers speed * (1 - 0.99^n) / 0.01 blocks in n ticks; beyond its reach, a plain estimate.
        double share = 1.0 - 0.01 * distance / Math.max(speed, 1.0E-3);
        return share > 0.05 ? Math.log(share) / Math.log(0.99) : distance / Math.max(speed, 1.0E-3) * 2.0;
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        ItemStack bow = getItemInHand(ProjectileUtil.getWeaponHoldingHand(this, Items.BOW));
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), power, bow);
        Vec3 eye = new Vec3(getX(), getY() + getEyeHeight() - 0.1, getZ());
        arrow.setPos(eye.x, eye.y, eye.z);
        // The same aim and speed the bow goal simulated, so the real arc matches its check.
        Vec3 aim = leadAim(eye, target, ARROW_SPEED);
        arrow.shoot(aim.x, aim.y, aim.z, ARROW_SPEED, 0.0F);
        playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (getRandom().nextFloat() * 0.4F + 0.8F));
        level().addFreshEntity(arrow);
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
        tag.put("Quarry", quarry.save());
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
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
        if (tag.contains("Quarry", Tag.TAG_COMPOUND)) {
            quarry.load(tag.getCompound("Quarry"));
        }
        wither.load(tag);
    }
}
