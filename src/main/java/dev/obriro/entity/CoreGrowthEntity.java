package dev.obriro.entity;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.registry.ModEntities;
import dev.obriro.colony.CoreLinked;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import dev.obriro.registry.ModEntities;
import java.util.ArrayList;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.util.Mth;
import net.minecraft.core.Direction;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** A Growth: the pod a new body ripens in. */
public class CoreGrowthEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreGrowthEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /** The kind carried and the game-tick age, synced so the client can draw ripeness. */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.defineId(CoreGrowthEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_AGE = SynchedEntityData.defineId(CoreGrowthEntity.class, EntityDataSerializers.INT);

    /** How long a body ripens before it hatches (30 s). */
    public static final int RIPEN_TICKS = 600;

    /** The carried body, saved with its id and UUID; it is not in the world while carried. */
    private CompoundTag body = new CompoundTag();

    /** Ticks grown so far. */
    private int age;

    public CoreGrowthEntity(EntityType<? extends CoreGrowthEntity> type, Level level) {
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
        ColonyChunkTickets.keep(this, obriRo$getCoreId());
        super.tick();
        // Rooted: it never moves sideways.
        setDeltaMovement(0.0, Math.min(0.0, getDeltaMovement().y), 0.0);
        if (!(level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }
        age++;
        entityData.set(DATA_AGE, age);
        if (tickCount % 40 == 0) {
            playSound(SoundEvents.WARDEN_HEARTBEAT, 0.4F, 1.2F);
        }
        if (age >= RIPEN_TICKS) {
            hatch(level);
        }
    }

    /** Ripe: the body steps out where the Growth stood, and the Growth bursts. */
    private void hatch(ServerLevel level) {
        Vec3 at = position();
        Entity out = body.isEmpty() ? null : EntityType.loadEntityRecursive(body.copy(), level, e -> {
            e.moveTo(at.x, at.y, at.z, getYRot(), 0.0F);
            return e;
        });
        if (out == null || !level.addFreshEntity(out)) {
            // A body that cannot be let out is kept; the Growth tries again next tick.
            return;
        }
        level.sendParticles(new DustColorTransitionOptions(BURST_PURPLE_RED, BURST_RED_PURPLE, 2.0F),
                at.x, at.y + getBbHeight() * 0.5, at.z, 30, 0.4, 0.5, 0.4, 0.05);
        if (corePos != null) {
            ColonyAdvancements.growthBurst(level, at, Vec3.atCenterOf(corePos));
        }
        if (out instanceof CoreSubCoreEntity sub) {
            sub.obriRo$getCore(level).ifPresent(core -> core.subCores().stood(core, sub));
        }
        discard();
    }

    /** Destroyed, the body inside is lost: the Core Tree must replace it. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(new DustColorTransitionOptions(BURST_RED_PURPLE, BURST_PURPLE_RED, 1.5F),
                    getX(), getY() + getBbHeight() * 0.5, getZ(), 20, 0.3, 0.4, 0.3, 0.03);
        }
        body = new CompoundTag();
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
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) {
            tag.putLong("CorePos", corePos.asLong());
        }
        if (coreId != null) {
            tag.putUUID("CoreIdentity", coreId);
        }
        tag.put("Body", body.copy());
        tag.putInt("Kind", kind().ordinal());
        tag.putInt("Age", age);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        body = tag.getCompound("Body");
        entityData.set(DATA_KIND, Mth.clamp(tag.getInt("Kind"), 0, Kind.values().length - 1));
        age = tag.getInt("Age");
        entityData.set(DATA_AGE, age);
        wither.load(tag);
    }

    /** The kind of a body that can be enclosed, or null. */
    @Nullable
    private static Kind kindOf(Entity body) {
        return body instanceof CoreWorkerEntity ? Kind.WORKER
                : body instanceof CoreBruteEntity ? Kind.BRUTE
                : body instanceof CoreBargeEntity ? Kind.BARGE
                : body instanceof CoreTurretEntity ? Kind.TURRET
                : body instanceof CoreSubCoreEntity ? Kind.SUB_CORE : null;
    }

    /** The UUID of the body carried, or null. */
    @Nullable
    private UUID carried() {
        return body.hasUUID("UUID") ? body.getUUID("UUID") : null;
    }

    /** A pod that cannot move: health and full knockback resistance. */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = LivingEntity.createLivingAttributes();
        builder.add(Attributes.MAX_HEALTH, 20.0);
        builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        builder.add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
        return builder;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_KIND, 0);
        builder.define(DATA_AGE, 0);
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

    /** Colour the hatch or death burst starts with. */
    public static final Vector3f BURST_PURPLE_RED = new Vector3f(0.55F, 0.12F, 0.62F);

    /** Colour the hatch or death burst fades to. */
    public static final Vector3f BURST_RED_PURPLE = new Vector3f(0.72F, 0.06F, 0.12F);

    /** The kind of body a Growth carries: its pod size and names. */
    public enum Kind {
        WORKER(1.0F, 1.0F, true, "worker", "Gardener"),
        BRUTE(1.1F, 1.1F, true, "brute", "Brute Guard"),
        BARGE(1.0F, 1.05F, true, "barge", "Scout Guard"),
        TURRET(1.2F, 0.9F, false, "turret", "Seedpod Launcher"),
        SUB_CORE(1.3F, 1.0F, false, "sub_core", "SubCore");

        /** Pod scale across and up. */
        public final float width, height;
        /** Whether the pod has the tall shape. */
        public final boolean tall;
        /** Short name. */
        public final String label;
        private final String displayName;

        Kind(float width, float height, boolean tall, String label, String displayName) {
            this.width = width;
            this.height = height;
            this.tall = tall;
            this.label = label;
            this.displayName = displayName;
        }

        /** Name for players. */
        public String displayName() {
            return displayName;
        }
    }

    /** An unspawned Growth at the body's position that carries the body for the Core, or null. */
    @Nullable
    public static CoreGrowthEntity enclose(ServerLevel level, Entity body, BlockPos corePos) {
        Kind kind = kindOf(body);
        CoreGrowthEntity growth = kind == null ? null : ModEntities.GROWTH.create(level);
        CompoundTag saved = new CompoundTag();
        // save() writes the type id and the UUID, so the same body comes out again.
        if (growth == null || !body.save(saved)) {
            return null;
        }
        growth.body = saved;
        growth.entityData.set(DATA_KIND, kind.ordinal());
        growth.moveTo(body.getX(), body.getY(), body.getZ(), body.getYRot(), 0.0F);
        growth.obriRo$setCorePos(corePos);
        return growth;
    }

    /** Whether a loaded Growth of that Core carries the body. */
    public static boolean carrying(ServerLevel level, BlockPos corePos, UUID body) {
        for (Entity entity : level.allEntities()) {
            if (entity instanceof CoreGrowthEntity growth && growth.isAlive() && corePos.equals(growth.corePos)
                    && body.equals(growth.carried())) {
                return true;
            }
        }
        return false;
    }

    /** Whether a Growth within radius of pos carries the body. */
    public static boolean carryingNear(ServerLevel level, BlockPos pos, double radius, UUID body) {
        return !level.getEntitiesOfClass(CoreGrowthEntity.class, new AABB(pos).inflate(radius),
                growth -> growth.isAlive() && body.equals(growth.carried())
                        && growth.distanceToSqr(Vec3.atCenterOf(pos)) <= radius * radius).isEmpty();
    }

    /** What would stop it taking root where it stands, or null when the spot is fine. */
    @Nullable
    public String uprooted(ServerLevel level) {
        BlockPos at = blockPosition();
        if (!level.hasChunkAt(at)) {
            return "unloaded ground";
        }
        BlockPos below = at.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return "no firm ground under it";
        }
        // The pod's own room, as tall as its kind, must be free of fluids and solid blocks.
        int tall = Math.max(1, Mth.ceil(getBbHeight() * kind().height));
        for (int y = 0; y < tall; y++) {
            BlockPos cell = at.above(y);
            BlockState state = level.getBlockState(cell);
            if (!state.getFluidState().isEmpty()) {
                return state.getFluidState().is(net.minecraft.tags.FluidTags.LAVA) ? "lava" : "water";
            }
            if (!state.isAir() && !state.canBeReplaced()) {
                return "no room at " + cell.toShortString();
            }
        }
        return null;
    }

    /** The kind of body it carries. */
    public Kind kind() {
        return Kind.values()[Mth.clamp(entityData.get(DATA_KIND), 0, Kind.values().length - 1)];
    }

    /** Ripeness from 0 to 1. */
    public float getProgress(float partialTick) {
        return Mth.clamp((entityData.get(DATA_AGE) + partialTick) / RIPEN_TICKS, 0.0F, 1.0F);
    }

    /** Size factor from ripeness. */
    public static float swell(float progress) {
        // From 60% size when planted to full size when ripe, easing in.
        float p = Mth.clamp(progress, 0.0F, 1.0F);
        return 0.6F + 0.4F * p * (2.0F - p);
    }

    /** Heartbeat clock in ticks. */
    public float beatTicks(float partialTick) {
        // The beat quickens as the body ripens: up to twice as fast when ripe.
        return ColonyWithering.drawTick(this, partialTick) * (1.0F + getProgress(partialTick));
    }

    /** Lines about what is brewing, for the viewing player. */
    public List<Component> brewing(Player viewer) {
        List<Component> lines = new ArrayList<>();
        int percent = Mth.floor(getProgress(0.0F) * 100.0F);
        lines.add(Component.literal("Brewing: a " + kind().displayName() + " (" + percent + "%)"));
        int left = Math.max(0, RIPEN_TICKS - entityData.get(DATA_AGE));
        lines.add(Component.literal(left > 0 ? "Hatches in " + (left + 19) / 20 + " s" : "Hatching"));
        if (viewer.distanceToSqr(this) <= 16.0) {
            lines.add(Component.literal("A heartbeat throbs inside"));
        }
        return lines;
    }

    /** Where it is and how close to hatching. */
    public String lensLine() {
        return "a " + kind().displayName() + " at " + blockPosition().toShortString() + ", "
                + Mth.floor(getProgress(0.0F) * 100.0F) + "% grown, hatches in "
                + (Math.max(0, RIPEN_TICKS - entityData.get(DATA_AGE)) + 19) / 20 + " s";
    }

    /** Whether something holds it. */
    public boolean held() {
        // Carried by something (a rider's hold): hostile mobs leave it alone then.
        return isPassenger();
    }
}
