package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyJobAsks;
import dev.obriro.colony.ColonyMending;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.CoreGroundNavigation;
import dev.obriro.colony.CoreItemPickup;
import dev.obriro.colony.CoreMoveControl;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.entity.ai.CoreBruteAttackGoal;
import dev.obriro.entity.ai.CoreEscortGoal;
import dev.obriro.entity.ai.CoreHaulWork;
import dev.obriro.entity.ai.CoreMineWork;
import dev.obriro.entity.ai.CoreNearestTargetGoal;
import dev.obriro.entity.ai.CorePatrolGoal;
import dev.obriro.entity.ai.CoreSpoilWork;
import dev.obriro.entity.ai.CoreUnitFood;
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
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import org.jetbrains.annotations.Nullable;

/** The Brute Guard: a melee guard with a backpack. */
public class CoreBruteEntity extends Zombie implements CoreLaborer, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreBruteEntity.class, EntityDataSerializers.BOOLEAN);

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

    /** At or below this share of its health the brute is in a critical state. */
    private static final float CRITICAL_HEALTH = 0.3F;

    /** Horizontal distances (blocks) at which a jump lands the brute on its target for the hit. */
    private static final double JUMP_MIN = 1.5;
    private static final double JUMP_MAX = 4.0;

    public CoreBruteEntity(EntityType<? extends CoreBruteEntity> type, Level level) {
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

    @Override
    protected void registerGoals() {
        // None of the zombie's own goals: the colony's melee, escort and patrol, and its targeting.
        goalSelector.addGoal(1, new CoreBruteAttackGoal(this));
        goalSelector.addGoal(2, new WorkGoal());
        goalSelector.addGoal(3, new CoreEscortGoal(this));
        goalSelector.addGoal(5, new CorePatrolGoal(this));
        targetSelector.addGoal(1, new CoreNearestTargetGoal(this, 10));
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
            return isAlive() && level() instanceof ServerLevel && !ColonyWithering.withering(CoreBruteEntity.this);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            ColonyJobAsks.during(CoreBruteEntity.this, () -> work((ServerLevel) level()));
        }
    }

    /** Everything a brute does when it is not fighting. */
    private void work(ServerLevel level) {
        UnitMind.observe(this);
        UnitTools.tick(this);
        inventory = ColonyCrafterUpgrades.pack(this, inventory, PACK);
        CoreItemPickup.tick(this, inventory);
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        if (core == null || getTarget() != null) {
            return;
        }
        // A SubCore guard stays a guard; a squad order, the carcass, a Guardian's meal and the pearl hunt come next.
        if (agenda.run(this, "guard", () -> ColonySubCores.guard(this, core))
                || agenda.run(this, "breach", () -> ColonyBreaches.guard(this, core))
                || agenda.run(this, "carcass", () -> ColonyMending.mend(this, core))
                || agenda.run(this, "guardian's meal", () -> core.phase8Creatures().bring(this))
                || agenda.run(this, "pearl hunt", () -> core.pearlHunt().tick(this, core))
                || agenda.run(this, "food", () -> CoreUnitFood.tick(this, core))
                || agenda.run(this, "storage", () -> CoreHaulWork.storeLivingMatter(this, core))) {
            return;
        }
        if (CoreMineWork.canServe(this, core)
                && agenda.run(this, "mine", () -> CoreMineWork.digNextStep(this, core) != CoreMineWork.Result.NONE)) {
            return;
        }
        agenda.run(this, "spoil", () -> CoreSpoilWork.tick(this, inventory, core, true));
    }

    /** A zombie body: ColonyPearlHunt reads "a max health of 20", melee damage for the jump hit. */
    public static AttributeSupplier.Builder createAttributes() {
        return Zombie.createAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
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
        // A brute claims no queued job: it fights, guards, hunts and digs the colony mine.
        return "Brute Guards take no orders from the queue";
    }

    /** Whether it is looking for work. */
    public boolean seekingWork() {
        // Out on an errand (guarding, mending, hunting, digging) counts as busy with work.
        return agenda.errand() != null;
    }

    /** Whether the brute attacks the target normally, without jumping. */
    public boolean critical(LivingEntity target) {
        // A badly hurt brute, or one facing a target in water or above its reach, does not leap.
        return getHealth() <= getMaxHealth() * CRITICAL_HEALTH || target.isInWater()
                || target.getY() > getY() + 1.5;
    }

    /** Whether the target is at a distance where a jump before the hit makes sense. */
    public boolean nearForAJump(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        return flat >= JUMP_MIN && flat <= JUMP_MAX && Math.abs(target.getY() - getY()) <= 1.0;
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
        wither.load(tag);
    }
}
