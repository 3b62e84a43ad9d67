// Stands in for the host's Entity.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Keeps pose, custom name, invisibility, silence and no-gravity in plain fields, whereas the
 * host's Entity holds them in its synced entity data, so here they never reach getEntityData.
 */
public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final ResourceKey<net.minecraft.core.Registry<Fluid>> FLUIDS =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("fluid"));
    private static final TagKey<Fluid> WATER = TagKey.create(FLUIDS, ResourceLocation.withDefaultNamespace("water"));
    private static final TagKey<Fluid> LAVA = TagKey.create(FLUIDS, ResourceLocation.withDefaultNamespace("lava"));

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();

    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;

    public int tickCount;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean horizontalCollision;
    public float fallDistance;
    private boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean silent;
    private Vec3 stuckSpeedMultiplier;
    private int remainingFireTicks;
    private Component customName;
    private Entity vehicle;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = getDimensions(pose);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        // No cap here; the host's addTag refuses a new tag once an entity has 1024.
        return tags.add(tag);
    }

    public void tick() {
        baseTick();
    }

    /**
     * Only copies old position and rotation, counts fire down and counts ticks; the host's
     * baseTick also burns the entity, updates its fluid state and handles portals.
     */
    public void baseTick() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        xRotO = xRot;
        yRotO = yRot;
        if (remainingFireTicks > 0) remainingFireTicks--;
        tickCount++;
    }

    // position and motion

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double scale) {
        return getY() + getBbHeight() * scale;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    // Moves without passing into blocks: a fall stops on the floor, a walk steps up low ledges or stops.
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics || level == null) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        if (stuckSpeedMultiplier != null) {
            movement = movement.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = null;
            setDeltaMovement(Vec3.ZERO);
        }
        AABB box = getBoundingBox();
        double dy = movement.y;
        if (dy != 0.0 && !level.noCollision(this, box.move(0.0, dy, 0.0))) {
            // A blocked fall lands only on a whole-block height; the host's move clips motion
            // against the exact collision shapes on each axis.
            double toFloor = Math.floor(getY()) - getY();
            dy = dy < 0.0 && toFloor > dy && level.noCollision(this, box.move(0.0, toFloor, 0.0)) ? toFloor : 0.0;
        }
        double dx = movement.x;
        double dz = movement.z;
        double up = 0.0;
        horizontalCollision = false;
        if ((dx != 0.0 || dz != 0.0) && !level.noCollision(this, box.move(dx, dy, dz))) {
            if (onGround && level.noCollision(this, box.move(dx, maxUpStep(), dz))) up = maxUpStep();
            // Blocked on one axis only, the walk slides along the wall on the other.
            else if (dx != 0.0 && dz != 0.0 && level.noCollision(this, box.move(dx, dy, 0.0))) {
                dz = 0.0;
                horizontalCollision = true;
            } else if (dx != 0.0 && dz != 0.0 && level.noCollision(this, box.move(0.0, dy, dz))) {
                dx = 0.0;
                horizontalCollision = true;
            } else {
                dx = dz = 0.0;
                horizontalCollision = true;
            }
        }
        onGround = movement.y < 0.0 && dy != movement.y || up > 0.0;
        if (dy != movement.y) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        if (horizontalCollision) setDeltaMovement(0.0, deltaMovement.y, 0.0);
        setPos(getX() + dx, getY() + dy + up, getZ() + dz);
        // After a move, the block stood on is stepped on and the blocks it is in are told.
        if (onGround) {
            BlockPos on = BlockPos.containing(getX(), getY() - 0.2, getZ());
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(on);
            state.getBlock().stepOn(level, on, state, this);
        }
        checkInsideBlocks();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public void push(double x, double y, double z) {
        deltaMovement = deltaMovement.add(x, y, z);
        hasImpulse = true;
    }

    public void push(Entity other) {
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
        dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
        // The host skips pushing an entity that carries passengers; this stub pushes it anyway.
        if (isPushable()) push(-dx, 0.0, -dz);
        if (other.isPushable()) other.push(dx, 0.0, dz);
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean onGround() {
        return onGround;
    }

    // Slows the next move by the multiplier, as cobwebs do.
    public void makeStuckInBlock(net.minecraft.world.level.block.state.BlockState state, Vec3 multiplier) {
        resetFallDistance();
        stuckSpeedMultiplier = multiplier;
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean isInWater() {
        return getFluidHeight(WATER) > 0.0;
    }

    public boolean isInLava() {
        return getFluidHeight(LAVA) > 0.0;
    }

    // How deep the feet stand in the fluid, up to the fluid's surface in the block.
    public double getFluidHeight(TagKey<Fluid> fluid) {
        // Reads only the fluid in the feet block; the host caches heights gathered over the whole
        // bounding box each tick.
        BlockPos feet = blockPosition();
        net.minecraft.world.level.material.FluidState state = level.getFluidState(feet);
        if (state.isEmpty() || !state.is(fluid)) return 0.0;
        return Math.max(0.0, feet.getY() + state.getAmount() / 9.0 - getY());
    }

    public double getFluidJumpThreshold() {
        return getEyeHeight() < 0.4 ? 0.0 : 0.4;
    }

    // Tells each block the box is inside of (webs slow, and so on).
    protected void checkInsideBlocks() {
        if (level == null) return;
        AABB box = getBoundingBox().deflate(1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            if (!isAlive() && this instanceof LivingEntity) return;
            BlockPos at = pos.immutable();
            level.getBlockState(at).entityInside(level, at, this);
        }
    }

    public float getLightLevelDependentMagicValue() {
        // Divides raw light by 15; the host maps light through the dimension's ambient-light
        // brightness curve instead.
        return level.getRawBrightness(blockPosition(), 0) / 15.0F;
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void sendSystemMessage(Component message) {
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) setDeltaMovement(deltaMovement.add(0.0, -gravity, 0.0));
    }

    // rotation

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cy = Mth.cos(yaw);
        float sy = Mth.sin(yaw);
        float cp = Mth.cos(pitch);
        float sp = Mth.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    // size

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        bb = makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(getX(), getY(), getZ());
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY()) + getEyeHeight();
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    // distances

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // state

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    // The loader's multipart extension: an entity made of several hitbox parts lists them here.
    public boolean isMultipartEntity() {
        return false;
    }

    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() {
        return null;
    }

    public void setRemoved(RemovalReason reason) {
        // Only records the first reason; the host also dismounts the entity and its passengers and
        // tells the level the entity is gone.
        if (removalReason == null) removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean is(Entity other) {
        return this == other;
    }

    public boolean hurt(DamageSource source, float amount) {
        // Returns true when not invulnerable; the host's base Entity.hurt always returns false.
        return !isInvulnerableTo(source);
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // The host checks the bypasses-invulnerability tag and creative players rather than the
        // generic_kill key, and also covers fire and fall immunity.
        return isRemoved() || invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public boolean shouldBeSaved() {
        // The host still saves an entity removed by unloading to a chunk, through its removal
        // reasons' shouldSave; here any removal blocks saving.
        return !isRemoved() && !isPassenger();
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        AABB box = getBoundingBox();
        double size = (box.maxX - box.minX + box.maxY - box.minY + box.maxZ - box.minZ) / 3.0 * 64.0;
        return distance < size * size;
    }

    // names

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    // riding

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean startRiding(Entity vehicle) {
        // The host's startRiding leaves a current vehicle first and checks whether the pair can
        // ride; here an entity already riding is refused.
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        // Ignores force, which in the host skips the can-ride checks.
        return startRiding(vehicle);
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    public java.util.List<Entity> getPassengers() {
        return java.util.List.copyOf(passengers);
    }

    // items and sounds

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + offsetY, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    // While set, items this entity drops are gathered here instead of entering the level. Returns the list it
    // replaces.
    @javax.annotation.Nullable
    public java.util.Collection<ItemEntity> captureDrops(@javax.annotation.Nullable java.util.Collection<ItemEntity> drops) {
        java.util.Collection<ItemEntity> before = capturedDrops;
        capturedDrops = drops;
        return before;
    }

    @javax.annotation.Nullable
    private java.util.Collection<ItemEntity> capturedDrops;

    public ItemStack getPickResult() {
        return null;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    // saving

    public boolean save(CompoundTag tag) {
        if (isRemoved() || !shouldBeSaved()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The host writes position, motion and rotation as the lists Pos, Motion and Rotation;
        // these separate keys do not match its saves.
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("NoGravity", noGravity);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // Saves the name as plain text; the host stores it as serialized JSON text, keeping
        // styles.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        net.minecraft.nbt.ListTag tagList = new net.minecraft.nbt.ListTag();
        for (String each : tags) tagList.add(net.minecraft.nbt.StringTag.valueOf(each));
        tag.put("Tags", tagList);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        noGravity = tag.getBoolean("NoGravity");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        persistentData = tag.contains("NeoForgeData") ? tag.getCompound("NeoForgeData") : null;
        tags.clear();
        net.minecraft.nbt.ListTag tagList = tag.getList("Tags", 8);
        for (int i = 0; i < tagList.size(); i++) tags.add(tagList.getString(i));
        readAdditionalSaveData(tag);
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
