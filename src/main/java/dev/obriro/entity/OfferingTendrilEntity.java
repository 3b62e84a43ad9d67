package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyLookup;
import dev.obriro.colony.ColonyOffering;
import dev.obriro.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A tendril that reaches out from a Core to a unit, takes the offering it holds and
 * retracts, feeding the offering to the Core when it is back.
 */
public final class OfferingTendrilEntity extends Entity {

    /** Ticks for the tendril to reach the unit. */
    public static final int REACH_TICKS = 16;
    /** Ticks for the tendril to retract. */
    public static final int RETRACT_TICKS = 16;
    /** When the offering is eaten and the tendril is removed. */
    public static final int EATEN_AT = REACH_TICKS + RETRACT_TICKS;

    /**
     * This holds the unit's network id, for the client. The server keeps the UUID and refreshes
     * this id from it each reaching tick.
     */
    private static final EntityDataAccessor<Integer> DATA_UNIT =
            SynchedEntityData.defineId(OfferingTendrilEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<ItemStack> DATA_FOOD =
            SynchedEntityData.defineId(OfferingTendrilEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * These are the unit's last known hands, used once the unit is gone or the reach is over.
     */
    private static final EntityDataAccessor<Vector3f> DATA_HANDS =
            SynchedEntityData.defineId(OfferingTendrilEntity.class, EntityDataSerializers.VECTOR3);
    /** Showcase hold: the age the tendril is frozen at ({@code -1} = normal automation). */
    private static final EntityDataAccessor<Integer> DATA_HELD =
            SynchedEntityData.defineId(OfferingTendrilEntity.class, EntityDataSerializers.INT);

    private int age;
    @Nullable private UUID unitId;
    @Nullable private BlockPos corePos;
    @Nullable private UUID coreId;

    public OfferingTendrilEntity(EntityType<? extends OfferingTendrilEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /** A tendril from the Core toward a specific unit, seeded with the first offering. */
    public static OfferingTendrilEntity reachFor(ServerLevel level, CoreBlockEntity core,
                                                 Vec3 from, Entity unit, ItemStack food) {
        // The tendril is not added to the level here; that is left to the caller.
        OfferingTendrilEntity tendril = new OfferingTendrilEntity(ModEntities.OFFERING_TENDRIL, level);
        tendril.moveTo(from.x, from.y, from.z, 0.0f, 0.0f);
        tendril.unitId = unit.getUUID();
        tendril.corePos = core.getBlockPos().immutable();
        tendril.coreId = core.coreId();
        tendril.entityData.set(DATA_UNIT, unit.getId());
        tendril.entityData.set(DATA_FOOD, food.copy());
        tendril.entityData.set(DATA_HANDS, ColonyOffering.hands(unit, 1.0f).toVector3f());
        return tendril;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_UNIT, -1);
        builder.define(DATA_FOOD, ItemStack.EMPTY);
        builder.define(DATA_HANDS, new Vector3f());
        builder.define(DATA_HELD, -1);
    }

    public int age() {
        return age;
    }

    public ItemStack food() {
        return entityData.get(DATA_FOOD);
    }

    /** Adds an offering of the same item while the tendril is still reaching out; once the
     *  offering is taken, further ones are refused. */
    public boolean add(ItemStack more) {
        ItemStack food = food();
        // Merging works only before the reach completes and only for the same item with the same
        // components. A false result leaves the extra offering with the caller.
        if (age < REACH_TICKS && ItemStack.isSameItemSameComponents(food, more)) {
            entityData.set(DATA_FOOD, food.copyWithCount(food.getCount() + more.getCount()));
            return true;
        }
        return false;
    }

    /** Whether the offering is taken - the tendril is already coming back. */
    public boolean taken() {
        return age >= REACH_TICKS;
    }

    @Nullable
    public Entity unit() {
        return level().getEntity(entityData.get(DATA_UNIT));
    }

    /** The hands the offering is held in - live from the unit, last known once it is gone. */
    public Vec3 hands(float partialTick) {
        Entity unit = unit();
        return unit != null && unit.isAlive()
                ? ColonyOffering.hands(unit, partialTick)
                : new Vec3(entityData.get(DATA_HANDS));
    }

    /** Reach fraction at {@code age}: ease-out while reaching, ease-in while retracting. */
    public static float reach(float age) {
        // While reaching, the value is 1-(1-t)²; while retracting, it is 1-t². Age 8 gives 0.75,
        // age 16 gives 1 from both sides, age 24 gives 0.75, and age 32 or more gives 0.
        if (age <= REACH_TICKS) {
            float t = age / (float) REACH_TICKS;
            return 1.0f - (1.0f - t) * (1.0f - t);
        }
        float t = Math.min(1.0f, (age - REACH_TICKS) / (float) RETRACT_TICKS);
        return 1.0f - t * t;
    }

    /** Parks the tendril at age {@code held} for good. */
    public void holdForShowcase(int held) {
        // A non-negative DATA_HELD pins the age on every tick and stops the tendril from ever
        // eating.
        this.entityData.set(DATA_HELD, held);
        this.age = held;
    }

    @Override
    public void tick() {
        super.tick();
        // The client counts its own age from when it sees the entity. Only the held age is synced.
        age = entityData.get(DATA_HELD) >= 0 ? entityData.get(DATA_HELD) : age + 1;
        if (level().isClientSide) {
            // Early in the reach, report the unit as holding the offering.
            if (age <= 20) {
                ColonyOffering.seenHolding(entityData.get(DATA_UNIT), level().getGameTime());
            }
            return;
        }
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        Entity unit = unitId == null ? null : server.getEntity(unitId);
        // Tracking stops once the reach ends; the retract follows the last hands sent.
        if (unit != null && unit.isAlive() && age <= REACH_TICKS) {
            entityData.set(DATA_UNIT, unit.getId());
            entityData.set(DATA_HANDS, ColonyOffering.hands(unit, 1.0f).toVector3f());
        }
        if (age >= EATEN_AT && entityData.get(DATA_HELD) < 0) {
            eat(server);
            discard();
        }
    }

    /**
     * Feeds the offering to the Core it came from. If that Core is gone or refuses it,
     * the offering is dropped where the tendril is.
     */
    private void eat(ServerLevel server) {
        ItemStack food = food();
        if (food.isEmpty()) {
            return;
        }
        CoreBlockEntity core = corePos == null ? null
                : ColonyLookup.findCore(server, corePos)
                        .filter(found -> coreId == null || coreId.equals(found.coreId()))
                        .orElse(null);
        if (core == null || !core.feed(food)) {
            spawnAtLocation(food);
        }
        // The offering is cleared after it is fed or dropped, so it is neither saved nor handed
        // out again.
        entityData.set(DATA_FOOD, ItemStack.EMPTY);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The unit's network id is not saved. The next reaching tick resolves it again from the
        // Unit UUID; the last known hands are restored from the save.
        age = tag.getInt("Age");
        if (tag.contains("HandsX")) {
            entityData.set(DATA_HANDS, new Vector3f(
                    tag.getFloat("HandsX"), tag.getFloat("HandsY"), tag.getFloat("HandsZ")));
        }
        entityData.set(DATA_HELD, tag.contains("Held") ? tag.getInt("Held") : -1);
        unitId = tag.hasUUID("Unit") ? tag.getUUID("Unit") : null;
        corePos = tag.contains("CorePos") ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        entityData.set(DATA_FOOD, tag.contains("Food")
                ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Food"))
                : ItemStack.EMPTY);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", age);
        Vector3f hands = entityData.get(DATA_HANDS);
        tag.putFloat("HandsX", hands.x());
        tag.putFloat("HandsY", hands.y());
        tag.putFloat("HandsZ", hands.z());
        if (entityData.get(DATA_HELD) >= 0) {
            tag.putInt("Held", entityData.get(DATA_HELD));
        }
        if (unitId != null) {
            tag.putUUID("Unit", unitId);
        }
        if (corePos != null) {
            tag.putLong("CorePos", corePos.asLong());
        }
        if (coreId != null) {
            tag.putUUID("CoreIdentity", coreId);
        }
        if (!food().isEmpty()) {
            tag.put("Food", food().save(registryAccess()));
        }
    }
}
