package dev.obriro.entity;

import com.mojang.authlib.GameProfile;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

/** An Ascended Tree: a cocoon tree grown from a dead body. */
public class InfectedCarcassEntity extends Entity {

    /** Full health; the lens reads health against this fixed 40. */
    public static final float MAX_HEALTH = 40.0F;

    /** Ticks a tree takes from stump to full size (ten minutes). */
    private static final int GROW_TICKS = 12000;

    /** Height of a grown tree, in blocks. */
    private static final float TREE_HEIGHT = 3.0F;

    /** A tree owned by no Core adopts the nearest live Core within this many blocks when it forms. */
    private static final double ADOPT_REACH = 48.0;

    // Synced for the client: the tree's size and colour, and the victim's profile for its skin.
    private static final EntityDataAccessor<Float> DATA_DEVELOPED = SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_GREY = SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> DATA_VICTIM_ID = SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_NAME = SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_BODY_WIDTH = SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BODY_HEIGHT = SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.FLOAT);

    @Nullable
    private UUID coreId;
    private float health = MAX_HEALTH;

    /** The victim's saved body, or an empty tag. */
    private CompoundTag body = new CompoundTag();

    public InfectedCarcassEntity(EntityType<? extends InfectedCarcassEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_DEVELOPED, 0.0F);
        builder.define(DATA_GREY, false);
        builder.define(DATA_VICTIM_ID, "");
        builder.define(DATA_NAME, "");
        builder.define(DATA_BODY_WIDTH, 0.6F);
        builder.define(DATA_BODY_HEIGHT, 1.8F);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The box grows with the tree.
        if (DATA_DEVELOPED.equals(key) || DATA_BODY_WIDTH.equals(key) || DATA_BODY_HEIGHT.equals(key)) {
            refreshDimensions();
        }
    }

    /** The tree's box: its widest part and its height, both scaled by how far it has grown. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        if (entityData == null) {
            return super.getDimensions(pose);
        }
        CarcassTree tree = CarcassTree.of(entityData.get(DATA_BODY_WIDTH), entityData.get(DATA_BODY_HEIGHT), TREE_HEIGHT);
        float grown = CarcassTree.grown(entityData.get(DATA_DEVELOPED));
        return EntityDimensions.scalable(Math.max(0.5F, tree.boxWidth() * grown), Math.max(0.5F, TREE_HEIGHT * grown));
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        float developed = entityData.get(DATA_DEVELOPED);
        if (developed < 1.0F) {
            entityData.set(DATA_DEVELOPED, Math.min(1.0F, developed + 1.0F / GROW_TICKS));
        }
        // The tree turns grey once its colony has died.
        if (tickCount % 20 == 0) {
            entityData.set(DATA_GREY, coreId != null && ColonyWithering.get(level).death(coreId).isPresent());
        }
    }

    @Override
    public boolean isPickable() {
        return isAlive();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || !isAlive() || level().isClientSide) {
            return false;
        }
        health = Math.max(0.0F, health - amount);
        if (health <= 0.0F && level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + getBbHeight() * 0.5, getZ(), 20, 0.4, 0.6, 0.4, 0.02);
            discard();
        }
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        health = tag.contains("Health") ? Mth.clamp(tag.getFloat("Health"), 0.0F, MAX_HEALTH) : MAX_HEALTH;
        body = tag.getCompound("Body");
        entityData.set(DATA_NAME, tag.getString("Name"));
        entityData.set(DATA_VICTIM_ID, tag.getString("Victim"));
        entityData.set(DATA_DEVELOPED, Mth.clamp(tag.getFloat("Developed"), 0.0F, 1.0F));
        entityData.set(DATA_GREY, tag.getBoolean("Grey"));
        if (tag.contains("BodyWidth")) {
            entityData.set(DATA_BODY_WIDTH, tag.getFloat("BodyWidth"));
            entityData.set(DATA_BODY_HEIGHT, tag.getFloat("BodyHeight"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (coreId != null) {
            tag.putUUID("CoreIdentity", coreId);
        }
        tag.putFloat("Health", health);
        tag.put("Body", body.copy());
        tag.putString("Name", entityData.get(DATA_NAME));
        tag.putString("Victim", entityData.get(DATA_VICTIM_ID));
        tag.putFloat("Developed", entityData.get(DATA_DEVELOPED));
        tag.putBoolean("Grey", entityData.get(DATA_GREY));
        tag.putFloat("BodyWidth", entityData.get(DATA_BODY_WIDTH));
        tag.putFloat("BodyHeight", entityData.get(DATA_BODY_HEIGHT));
    }

    /** Turns a legacy infected-carcass block into a cocoon tree at pos. */
    public static InfectedCarcassEntity ofOldBlock(ServerLevel level, BlockPos pos, String name, @Nullable CompoundTag body) {
        InfectedCarcassEntity tree = new InfectedCarcassEntity(ModEntities.INFECTED_CARCASS, level);
        tree.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        tree.body = body == null ? new CompoundTag() : body.copy();
        tree.entityData.set(DATA_NAME, name);
        // A player's body keeps its face: the victim's profile, while the player is still known here.
        Player player = body != null && body.hasUUID("UUID") ? level.getPlayerByUUID(body.getUUID("UUID")) : null;
        if (player != null) {
            tree.entityData.set(DATA_VICTIM_ID, player.getUUID().toString());
            tree.entityData.set(DATA_BODY_WIDTH, player.getBbWidth());
            tree.entityData.set(DATA_BODY_HEIGHT, player.getBbHeight());
        }
        // The nearest live colony owns it, if one is near.
        tree.coreId = LoadedCoreIndex.loaded(level).stream()
                .filter(core -> !core.colonyOver()
                        && core.getBlockPos().distSqr(pos) <= ADOPT_REACH * ADOPT_REACH)
                .min(Comparator.comparingDouble(core -> core.getBlockPos().distSqr(pos)))
                .map(CoreBlockEntity::coreId).orElse(null);
        tree.refreshDimensions();
        return tree;
    }

    /** The owning colony's id, or null. */
    @Nullable
    public UUID coreId() {
        return coreId;
    }

    /** Its name. */
    public String treeName() {
        String name = entityData.get(DATA_NAME);
        return name.isEmpty() ? "Ascended Tree" : "Ascended Tree of " + name;
    }

    /** The tree grown round the victim's body, at its full size. */
    public CarcassTree tree() {
        return CarcassTree.of(bodyWidth(), bodyHeight(), TREE_HEIGHT);
    }

    /** How far the tree has grown, 0 to 1. */
    public float grown() {
        return CarcassTree.grown(entityData.get(DATA_DEVELOPED));
    }

    public float bodyWidth() {
        return entityData.get(DATA_BODY_WIDTH);
    }

    public float bodyHeight() {
        return entityData.get(DATA_BODY_HEIGHT);
    }

    /** Its health, 0 to 40. */
    public float health() {
        return health;
    }

    /** Whether it is grey (its colony withered). */
    public boolean grey() {
        return entityData.get(DATA_GREY);
    }

    /** The victim's player profile, when the victim was a player. */
    public Optional<ResolvableProfile> victimProfile() {
        String id = entityData.get(DATA_VICTIM_ID);
        if (id.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ResolvableProfile(new GameProfile(UUID.fromString(id), entityData.get(DATA_NAME))));
    }
}
