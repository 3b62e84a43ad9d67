package dev.obriro.entity;

import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyDrops;
import dev.obriro.colony.ColonyLitter;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/** The Core Worm, a many-segment body. */
public class CoreWormEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreWormEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /** Radius of the arch the worm rises along, in blocks. */
    private static final double ARCH = 4.0;

    /** Blocks its head travels per tick. */
    private static final double SPEED = 0.12;

    /** One whole dive: up out of its burrow, over the arch and down again, then a rest below ground. */
    private static final int CYCLE = 400;

    /** Hitbox parts along the body, head first. */
    private static final int PARTS = 8;

    /** Damage dealt by the head to what it passes through. */
    private static final float BITE = 5.0F;

    private final CoreWormPart[] parts = new CoreWormPart[PARTS];

    public CoreWormEntity(EntityType<? extends CoreWormEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
        for (int i = 0; i < PARTS; i++) {
            parts[i] = new CoreWormPart(this, i, (float) (radius((double) i / (PARTS - 1)) * 2.0));
        }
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
        setDeltaMovement(Vec3.ZERO);
        // The parts follow the spine; a part's box stands at its spine point.
        Vec3[] spine = spine(head(0.0F), PARTS - 1);
        for (int i = 0; i < PARTS; i++) {
            parts[i].place(spine[i], false);
        }
        if (level() instanceof ServerLevel level && isAlive() && hasBody() && tickCount % 10 == 0) {
            // The head bites what it passes through, never the colony's own.
            for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, parts[0].getBoundingBox().inflate(0.3),
                    body -> body != this && body.isAlive() && !(body instanceof CoreLinked))) {
                body.hurt(damageSources().mobAttack(this), BITE);
            }
        }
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
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only its body above ground can be hit.
        return hasBody() && super.hurt(source, amount);
    }

    /** A slain worm drops its loot only with a player near its burrow. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (ColonyLitter.wormDropsHere(level, blockPosition())) {
            ColonyDrops.dropTable(level, this, source);
        }
    }

    /** Distance its head has come along the path at this tick: each dive starts with the head at the burrow. */
    private static double headDistance(float tick) {
        return (tick % CYCLE) * SPEED;
    }

    /** The point at a distance along the path: up the burrow, over the arch, down into the ground again. */
    private Vec3 along(double s) {
        Vec3 origin = position();
        float yaw = getYRot() * ((float) Math.PI / 180.0F);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        double over = Math.PI * ARCH;
        if (s <= 0.0) {
            return origin.add(0.0, s, 0.0);
        }
        if (s >= over) {
            return origin.add(forward.scale(2.0 * ARCH)).add(0.0, -(s - over), 0.0);
        }
        double angle = s / ARCH;
        return origin.add(forward.scale(ARCH - Math.cos(angle) * ARCH)).add(0.0, Math.sin(angle) * ARCH, 0.0);
    }

    /** Inverse of along() for a point on the path. */
    private double distanceOf(Vec3 point) {
        Vec3 origin = position();
        float yaw = getYRot() * ((float) Math.PI / 180.0F);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        double ahead = point.subtract(origin).dot(forward);
        double up = point.y - origin.y;
        if (up < 0.0) {
            return ahead < ARCH ? up : Math.PI * ARCH - up;
        }
        return Math.atan2(up, ARCH - ahead) * ARCH;
    }

    /** The worm: health and full knockback resistance (its parts carry the hits). */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = LivingEntity.createLivingAttributes();
        builder.add(Attributes.MAX_HEALTH, 40.0);
        builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        builder.add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
        return builder;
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

    /** Whether it has a body out. */
    public boolean hasBody() {
        // Out while any of it is above its burrow: from the head surfacing until the tail goes under.
        double head = headDistance(tickCount);
        return head > 0.0 && head - length() < Math.PI * ARCH;
    }

    /** The head's place at a partial tick of this one. */
    public Vec3 head(float partialTick) {
        return along(headDistance(tickCount + partialTick));
    }

    /** Points from head to tail, evenly spaced, rings + 1 of them. */
    public Vec3[] spine(Vec3 head, int rings) {
        double start = distanceOf(head);
        Vec3[] points = new Vec3[rings + 1];
        for (int i = 0; i <= rings; i++) {
            points[i] = along(start - length() * i / rings);
        }
        return points;
    }

    /** Body length in blocks. */
    public static double length() {
        return 6.0;
    }

    /** Body radius at a depth from 0 (head) to 1 (tail). */
    public static double radius(double depth) {
        // Thickest just behind the head, tapering to a third at the tail.
        double d = Math.max(0.0, Math.min(1.0, depth));
        return 0.45 * (d < 0.1 ? 0.7 + 3.0 * d : 1.0 - 0.67 * (d - 0.1) / 0.9);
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
        tag.putInt("Age", tickCount);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        // The age keeps its place in the dive across a reload.
        tickCount = tag.getInt("Age");
        wither.load(tag);
    }
}
