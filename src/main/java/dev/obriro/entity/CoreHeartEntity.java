package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import net.minecraft.world.phys.Vec3;

/** The colony's Heart. */
public class CoreHeartEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers, HeartLike {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreHeartEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /** Game time a lash started (-1 for none) and its world yaw, synced for the model. */
    private static final EntityDataAccessor<Integer> DATA_LASH_AT = SynchedEntityData.defineId(CoreHeartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_LASH_YAW = SynchedEntityData.defineId(CoreHeartEntity.class, EntityDataSerializers.FLOAT);

    /** The lash reaches this far (blocks). */
    private static final double LASH_REACH = 5.0;

    /** A lash takes this long; its hit lands halfway. */
    private static final int LASH_TICKS = 12;

    /** Ticks between lashes. */
    private static final int LASH_GAP = 30;

    /** Damage of one lash. */
    private static final float LASH_DAMAGE = 6.0F;

    /** Units within this distance are healed. */
    private static final double HEAL_REACH = 16.0;

    /** One point of health to each hurt unit this often. */
    private static final int HEAL_TICKS = 40;

    /** The phase the Heart broke out in; 0 until its first tick under its Core. */
    private int hatchedIn;

    /** Ticks since the last lash began. */
    private int sinceLash = LASH_GAP;

    /** The player or mob that last hurt the colony through this Heart, lashed first. */
    @Nullable
    private LivingEntity lastAttacker;

    public CoreHeartEntity(EntityType<? extends CoreHeartEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /** Its own spawn egg, as the template CoreSubCoreEntity gives. */
    @Override
    public ItemStack getPickResult() {
        return ModEntities.eggOf(getType());
    }

    /** The Heart: base health that the difficulty and SubCore modifiers scale, rooted in place. */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = LivingEntity.createLivingAttributes();
        builder.add(Attributes.MAX_HEALTH, 100.0);
        builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        builder.add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
        return builder;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_LASH_AT, -1);
        builder.define(DATA_LASH_YAW, 0.0F);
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
    public boolean obriRo$withersInEveryStage() {
        return true;
    }

    @Override
    public void tick() {
        if (wither.tick()) {
            return;
        }
        ColonyChunkTickets.keep(this, obriRo$getCoreId());
        super.tick();
        yHeadRotO = yHeadRot = yBodyRotO = yBodyRot = getYRot();
        if (!(level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }
        // Rooted on its Core.
        setDeltaMovement(Vec3.ZERO);
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        if (core == null) {
            return;
        }
        if (hatchedIn == 0) {
            hatchedIn = core.phase().number();
        }
        if (tickCount % 80 == 0) {
            playSound(SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.6F);
        }
        lash(level, core);
        if (tickCount % HEAL_TICKS == 0) {
            for (LivingEntity unit : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(HEAL_REACH),
                    body -> body != this && body.isAlive() && body instanceof CoreLinked && core.ownsUnit(body)
                            && body.getHealth() < body.getMaxHealth())) {
                unit.heal(1.0F);
            }
        }
    }

    /** Lashes at what hurt the colony, else at the nearest hostile mob, within reach. */
    private void lash(ServerLevel level, CoreBlockEntity core) {
        sinceLash++;
        int at = entityData.get(DATA_LASH_AT);
        if (at >= 0 && sinceLash == LASH_TICKS / 2) {
            LivingEntity target = lashTarget(level);
            if (target != null) {
                target.hurt(damageSources().mobAttack(this), LASH_DAMAGE);
            }
        }
        if (at >= 0 && sinceLash >= LASH_TICKS) {
            entityData.set(DATA_LASH_AT, -1);
        }
        if (sinceLash < LASH_GAP) {
            return;
        }
        LivingEntity target = lashTarget(level);
        if (target != null) {
            sinceLash = 0;
            entityData.set(DATA_LASH_AT, (int) level.getGameTime());
            entityData.set(DATA_LASH_YAW, (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * Mth.RAD_TO_DEG) - 90.0F);
        }
    }

    @Nullable
    private LivingEntity lashTarget(ServerLevel level) {
        if (lastAttacker != null && lastAttacker.isAlive() && lastAttacker.distanceTo(this) <= LASH_REACH
                && !(lastAttacker instanceof Player player && (player.isCreative() || player.isSpectator()))) {
            return lastAttacker;
        }
        return level.getEntitiesOfClass(Monster.class, getBoundingBox().inflate(LASH_REACH),
                        mob -> mob.isAlive() && !(mob instanceof CoreLinked) && mob.distanceTo(this) <= LASH_REACH)
                .stream().min(java.util.Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    /** The Core hears of a player's attack; a player who hurts the Heart earns its advancement. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide && level() instanceof ServerLevel level) {
            if (source.getEntity() instanceof Player player) {
                obriRo$getCore(level).ifPresent(core -> core.onUnitAttacked(player));
            }
            if (source.getEntity() instanceof LivingEntity attacker && !(attacker instanceof CoreLinked)) {
                lastAttacker = attacker;
            }
        }
        boolean hurt = super.hurt(source, amount);
        if (hurt && source.getEntity() instanceof ServerPlayer player) {
            ColonyAdvancements.award(player, ColonyAdvancements.HEART_HURT);
        }
        return hurt;
    }

    /** If the Heart dies, the colony is over. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel level && coreId != null && corePos != null
                && ColonyWithering.get(level).death(coreId).isEmpty()) {
            ColonyWithering.died(level, coreId, corePos);
        }
    }

    @Override
    public boolean isPushable() {
        return false;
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
        tag.putInt("HatchedIn", hatchedIn);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        hatchedIn = tag.getInt("HatchedIn");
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

    /** Adds or replaces the MAX_HEALTH modifier with that id. */
    public void healthModifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        // The share of health kept, so a hurt Heart stays as hurt when its maximum changes.
        float share = getMaxHealth() > 0.0F ? getHealth() / getMaxHealth() : 1.0F;
        health.removeModifier(id);
        if (amount != 0.0) {
            health.addPermanentModifier(new AttributeModifier(id, amount, operation));
        }
        setHealth(Mth.clamp(share * getMaxHealth(), isAlive() ? 1.0F : 0.0F, getMaxHealth()));
    }

    /** The hatch the Heart broke out in. */
    public int hatchedIn() {
        return hatchedIn;
    }

    /** The Heart's limit for a hatch; never 0. */
    public static double limit(int hatch) {
        // A Heart that broke out in its own phase takes the full SubCore boost; one that broke out
        // later (or before its first tick) takes a share that shrinks with each phase of delay.
        return Math.max(1, hatch - ColonyPhase.HATCHING.number() + 1);
    }

    /** Health and state line. */
    public String lensLine() {
        String state = ColonyWithering.withering(this) ? "withering"
                : entityData.get(DATA_LASH_AT) >= 0 ? "lashing" : "beating";
        return Mth.ceil(getHealth()) + "/" + Mth.floor(getMaxHealth()) + ", " + state
                + (hatchedIn > 0 ? ", hatched in phase " + hatchedIn : "");
    }

    @Override
    public float beatTicks(float partialTick) {
        return ColonyWithering.drawTick(this, partialTick);
    }

    @Override
    public float lashProgress(float partialTick) {
        int at = entityData.get(DATA_LASH_AT);
        if (at < 0) {
            return -1.0F;
        }
        return Mth.clamp(((int) level().getGameTime() - at + partialTick) / LASH_TICKS, 0.0F, 1.0F);
    }

    @Override
    public float lashYaw() {
        return entityData.get(DATA_LASH_YAW);
    }
}
