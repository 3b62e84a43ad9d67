package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * An immobile sub-core anchored to its parent core on one compass side (east/west/north/south).
 * It is {@link CoreLinked core-linked}, keeps its core's chunks loaded through
 * {@link ColonyChunkTickets}, and withers through {@link ColonyWithering}.
 *
 * <p>Once it has a tree height ({@link #DATA_TREE}) its hitbox becomes a tall, tree-shaped box,
 * synced to the client so the render and culling follow it.
 */
public final class CoreSubCoreEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers, HeartLike {

    /**
     * Maximum health, fed into MAX_HEALTH by createAttributes and shown as the maximum in
     * lensLine.
     */
    public static final float HEALTH = 75.0F;

    /** Ticks between passive repair points. */
    public static final int HEAL_TICKS = 200;

    /** Range of the per-sub-core heartbeat phase offset, in ticks. */
    public static final int BEAT_TICKS = 40;
    /** The four sides a sub-core can sit on. */
    public static final String[] SIDES = {"east", "west", "north", "south"};

    /** Colour of the sap dust particles. */
    private static final Vector3f SAP_GLOW = new Vector3f(0.588F, 0.643F, 0.235F);

    /** Tree height, synced to the client; zero keeps the default dimensions. */
    private static final EntityDataAccessor<Float> DATA_TREE = SynchedEntityData.defineId(CoreSubCoreEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Withering flag, synced to the client and handed to the wither clock, which is told of every
     * synced change.
     */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreSubCoreEntity.class, EntityDataSerializers.BOOLEAN);

    /** Horizontal extent of the tree-shaped hitbox. */
    public static final float TREE_WIDTH = 1.2F;

    /** The parent core anchoring this sub-core. */
    private BlockPos corePos;

    /**
     * Identity of the parent core; null when loaded from a tag without one, and then not written
     * on save.
     */
    private UUID coreId;

    /** Index into {@link #SIDES} - where on the core's shell this sits. */
    private int side;

    /** Passive healing cadence. */
    private int healClock;

    /** Withering state, synced through {@link #DATA_WITHERING}. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /**
     * No gravity and no physics, so it stays where make() or loading put it.
     */
    public CoreSubCoreEntity(EntityType<? extends CoreSubCoreEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    /**
     * Health plus full knockback and explosion knockback resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = LivingEntity.createLivingAttributes();
        builder.add(Attributes.MAX_HEALTH, HEALTH);
        builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        builder.add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
        return builder;
    }

    /**
     * Creates an unspawned sub-core bound to the core's position and identity, or returns null if
     * the type cannot create one. An out-of-range side is clamped, e.g. 7 becomes 3 (south) and -1
     * becomes 0 (east).
     */
    public static CoreSubCoreEntity make(ServerLevel level, CoreBlockEntity core, int side, BlockPos at) {
        CoreSubCoreEntity sub = ModEntities.SUB_CORE.create(level);
        if (sub == null) {
            return null;
        }
        // Centred on the block horizontally, standing on its floor.
        sub.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        sub.corePos = core.getBlockPos().immutable();
        sub.coreId = core.coreId();
        sub.side = Mth.clamp(side, 0, SIDES.length - 1);
        return sub;
    }

    /** The core shell side this sub-core sits on — indexes {@link #SIDES}. */
    public int side() {
        return side;
    }

    /** Tree height; zero while it has none. */
    public float treeHeight() {
        return entityData.get(DATA_TREE);
    }

    /** Sets the tree height, clamped non-negative. */
    public void setTreeHeight(float height) {
        entityData.set(DATA_TREE, Math.max(0.0F, height));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);

        // Zero tree height keeps the default dimensions until a height is set.
        builder.define(DATA_TREE, 0.0F);
        builder.define(DATA_WITHERING, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);

        // The client only resizes its box when the new height arrives here; without this its
        // hitbox would stay the default size.
        if (DATA_TREE.equals(key)) {
            refreshDimensions();
        }
        // This runs during the super constructor, when setting health syncs data, before the
        // wither field is assigned.
        if (wither != null) {
            wither.synced(key);
        }
    }

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return wither;
    }

    @Override
    public boolean obriRo$withersInEveryStage() {
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Leaves 2.5 blocks sideways and 0.5 vertically beyond the tree box before the entity is
        // culled.
        return treeHeight() > 0.0F ? getBoundingBox().inflate(2.5, 0.5, 2.5) : super.getBoundingBoxForCulling();
    }

    /**
     * A tree-shaped box once the tree has height, otherwise the default size. Entity data is still
     * null while the super constructor sizes the entity.
     */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        float tree = entityData == null ? 0.0F : treeHeight();

        // E.g. height 5 gives a 1.2 by 5 box with the eyes at 3.
        return tree > 0.0F
                ? EntityDimensions.scalable(TREE_WIDTH, tree).withEyeHeight(tree * 0.6F)
                : super.getDefaultDimensions(pose);
    }

    /** The sub-core's compass side, e.g. {@code "east"}. */
    public String sideName() {
        // side is clamped on every write, so this index is always in range.
        return SIDES[side];
    }

    public String lensLine() {
        // Health rounds up and the maximum rounds down, e.g. 74.2 of 75 shows as "east 75/75".
        return sideName() + " " + Mth.ceil(getHealth()) + "/" + Mth.floor(getMaxHealth());
    }

    /**
     * Heartbeat phase, offset per sub-core by its UUID so they do not beat in unison, plus the
     * wither bob.
     */
    @Override
    public float beatTicks(float partialTick) {
        // Offset of 0 to 39 ticks from the UUID's low bits; floorMod keeps it non-negative when
        // those bits are negative.
        return ColonyWithering.bob(this, partialTick) + (int) Math.floorMod(getUUID().getLeastSignificantBits(), (long) BEAT_TICKS);
    }

    /** Rooted - never lashes. */
    @Override
    public float lashProgress(float partialTick) {
        return -1.0F;
    }

    /** Faces its own yaw. */
    @Override
    public float lashYaw() {
        return getYRot();
    }

    @Override
    public void tick() {
        // While the clock reports withering, nothing below runs: no chunk tickets, no healing, no
        // sound.
        if (wither.tick()) {
            return; // withering replaces the normal tick
        }
        // Renewed every non-withering tick, before the alive check, to keep the core's chunks
        // loaded.
        ColonyChunkTickets.keep(this, obriRo$getCoreId());
        super.tick();

        // Head and body always face the entity's yaw.
        float yRot = getYRot();
        // Previous values are set as well, so rendering never interpolates a turn.
        yHeadRotO = yRot;
        yHeadRot = yRot;
        yBodyRotO = yRot;
        yBodyRot = yRot;

        if (!(level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }

        // Rooted: no motion at all.
        setDeltaMovement(Vec3.ZERO);

        // The clock resets every 200 ticks even at full health, so damage taken just after a reset
        // waits up to 200 ticks for its first point.
        if (++healClock >= HEAL_TICKS) {
            healClock = 0;
            if (getHealth() < getMaxHealth()) {
                heal(1.0F);
            }
        }

        // Heartbeat sound every 80 ticks.
        if (tickCount % 80 == 0) {
            playSound(SoundEvents.WARDEN_HEARTBEAT, 0.5F, 0.8F);
        }

        // Every 40 ticks, with a one-in-two chance: two sap particles at 70% of the box height,
        // spread in proportion to its size.
        if (tickCount % 40 == 0 && random.nextFloat() < 0.5F) {
            AABB box = getBoundingBox();
            level.sendParticles(new DustParticleOptions(SAP_GLOW, 0.7F),
                    getX(), box.minY + box.getYsize() * 0.7, getZ(),
                    2, box.getXsize() * 0.3, box.getYsize() * 0.2, box.getZsize() * 0.3, 0.01);
        }
    }

    /**
     * The core is told on the server before the damage is applied, so it hears of the attack even
     * when super.hurt rejects it.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Tell the owning core that a player attacked one of its units.
        if (!level().isClientSide && source.getEntity() instanceof Player player && level() instanceof ServerLevel level) {
            obriRo$getCore(level).ifPresent(core -> core.onUnitAttacked(player));
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // It never moves, so it takes no suffocation, drowning, cramming or fall damage.
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.CRAMMING) || source.is(DamageTypes.FALL)
                || super.isInvulnerableTo(source);
    }

    /** Bursts into particles and is removed at once instead of playing the death animation. */
    @Override
    protected void tickDeath() {
        // The server removes it on the first death tick; the client only advances deathTime until
        // the removal reaches it.
        if (level() instanceof ServerLevel level && !isRemoved()) {
            AABB box = getBoundingBox();
            // Half the box height: particles centre on the box and spread over its full height.
            double half = box.getYsize() * 0.5;

            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.CORE_SHELL.defaultBlockState()),
                    getX(), box.minY + half, getZ(), 40, box.getXsize() * 0.5, half, box.getZsize() * 0.5, 0.15);
            level.sendParticles(new DustColorTransitionOptions(CoreGrowthEntity.BURST_PURPLE_RED, CoreGrowthEntity.BURST_RED_PURPLE, 2.0F),
                    getX(), box.minY + half, getZ(), 40, box.getXsize() * 0.6, half, box.getZsize() * 0.6, 0.08);
            level.sendParticles(new DustParticleOptions(SAP_GLOW, 1.4F),
                    getX(), box.minY + half, getZ(), 16, 0.6, half, 0.6, 0.05);

            // Removed at once, so the usual death timer never runs to the end on the server.
            remove(RemovalReason.KILLED);
        } else {
            deathTime++;
        }
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource damageSource) {
        // Drops nothing.
    }

    /** Immovable. */
    @Override
    public void move(MoverType type, Vec3 movement) {
    }

    /**
     * Nothing pushes it: not entities, fluids or knockback, and it pushes nothing.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    /** Ignores pushes. */
    @Override
    public void push(double x, double y, double z) {
    }

    /** Ignores knockback. */
    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SCULK_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SCULK_SHRIEKER_BREAK;
    }

    @Override
    public float getVoicePitch() {
        return 0.8F + random.nextFloat() * 0.1F;
    }

    /**
     * No equipment: no armour, every slot empty, writes ignored.
     */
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

    /** The parent core's position. <strong>The setter also binds the core identity.</strong> */
    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(BlockPos corePos) {
        // Stored as an immutable copy, so later changes to a mutable position passed in do not
        // move the anchor; null clears it.
        this.corePos = corePos == null ? null : corePos.immutable();
        obriRo$bindIdentity(level());
    }

    /** The owning core's identity, mirrored from the block entity. */
    @Override
    public UUID obriRo$getCoreId() {
        return coreId;
    }

    @Override
    public void obriRo$setCoreId(UUID id) {
        this.coreId = id;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);

        // Position and identity are written only when set; reading treats a missing key as null.
        if (corePos != null) {
            tag.putLong("CorePos", corePos.asLong());
        }
        if (coreId != null) {
            tag.putUUID("CoreIdentity", coreId);
        }

        tag.putInt("Side", side);

        // Zero height is not written; a missing key reads back as 0, the same value.
        if (treeHeight() > 0.0F) {
            tag.putFloat("TreeHeight", treeHeight());
        }

        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        // Type-checked, so a CorePos of another tag type reads as no core.
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        // Clamped on load too, so any stored value stays a valid index, e.g. 9 loads as 3.
        side = Mth.clamp(tag.getInt("Side"), 0, SIDES.length - 1);
        // Heights above 16 are capped on load, though setTreeHeight itself has no upper bound.
        setTreeHeight(Mth.clamp(tag.getFloat("TreeHeight"), 0.0F, 16.0F));

        wither.load(tag);
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(ModEntities.SUB_CORE_SPAWN_EGG);
    }
}
