// Stands in for the host's ItemEntity.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final int LIFETIME = 6000;

    private int age;
    private int pickupDelay;
    private UUID thrower;
    private Entity cachedThrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    // Named after the item it holds, unless it has a name of its own.
    @Override
    public Component getName() {
        return hasCustomName() ? getCustomName() : Component.translatable(getItem().getItem().getDescriptionId());
    }

    public void setItem(ItemStack stack) {
        entityData.set(DATA_ITEM, stack);
    }

    public void setThrower(Entity thrower) {
        this.cachedThrower = thrower;
        this.thrower = thrower == null ? null : thrower.getUUID();
    }

    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved()) return cachedThrower;
        if (thrower != null && level() instanceof ServerLevel server) cachedThrower = server.getEntity(thrower);
        return cachedThrower;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public int getAge() {
        return age;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    // Falls, slows on the ground, and is gone when empty or after five minutes.
    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        applyGravity();
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        // On the ground this stub slows sideways motion by a fixed 0.5, where Minecraft uses the
        // friction of the block below times 0.98; it also never floats in water or merges with
        // nearby item entities as Minecraft's does.
        setDeltaMovement(getDeltaMovement().multiply(onGround() ? 0.5 : 0.98, 0.98, onGround() ? 0.5 : 0.98));
        // Age always counts up here, while Minecraft leaves an age of -32768 unchanged so that
        // such an item never despawns.
        if (!level().isClientSide && ++age >= LIFETIME) discard();
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (!getItem().isEmpty()) tag.put("Item", getItem().save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.contains("Item")) setItem(ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")));
        if (getItem().isEmpty()) discard();
    }
}
