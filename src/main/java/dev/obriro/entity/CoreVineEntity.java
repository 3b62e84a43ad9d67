package dev.obriro.entity;

import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.UnitMind;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Wrapping Vine: rooted on the colony's veins, it whips what comes near, spins to throw off a
 * crowd, and grapples a body, holding it weightless at a hold spot beside it. A held body is
 * squeezed after a while unless a Guardian of its colony wants it as a meal; enough struggle hits
 * from inside break the hold. After a few holds it cocoons and comes out upgraded.
 */
public class CoreVineEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers {

    /** Withering flag, synced to the client and handed to the wither clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.BOOLEAN);

    /** The Core this body belongs to. */
    private BlockPos corePos;

    /** Identity of that Core; null when unknown. */
    private UUID coreId;

    /** Withering state, synced through DATA_WITHERING. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    public CoreVineEntity(EntityType<? extends CoreVineEntity> type, Level level) {
        super(type, level);
    }

    /** Its own spawn egg, as the template CoreSubCoreEntity gives. */
    @Override
    public ItemStack getPickResult() {
        return ModEntities.eggOf(getType());
    }

    /** A rooted vine: health and full knockback resistance. */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = LivingEntity.createLivingAttributes();
        builder.add(Attributes.MAX_HEALTH, 30.0);
        builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        builder.add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
        return builder;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        defineVineData(builder);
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

    /** What the vine is doing. */
    public enum Mode {
        LURKING,
        TRAVELING
    }

    /** The vine's last attack. */
    public enum Action {
        NONE,
        WHIP,
        SPIN
    }

    /** Held ticks before the squeeze starts. */
    static final int GRAPPLE_AFTER = 60;
    /** Squeeze damage, once a second. */
    static final float SQUEEZE = 2.0F;
    /** Whip damage. */
    static final float WHIP = 3.0F;
    /** Ticks between attacks. */
    static final int COOLDOWN = 30;
    /** The longest hold; then it lets go. */
    static final int HOLD_MAX = 400;
    /** Struggle hits that break the hold, within STRUGGLE_TICKS. */
    static final int STRUGGLE_HITS = 6;
    static final int STRUGGLE_TICKS = 60;
    /** Gaze cap while held. */
    static final double LOOK_DEGREES = 50.0;
    /** Reach of the whip; the upgraded vine is longer. */
    static final double REACH = 3.5, REACH_UPGRADED = 5.0;
    /** Chance a landed whip grapples; the upgraded vine always does. */
    static final float GRAPPLE_CHANCE = 0.5F;
    /** Bodies held before it cocoons to upgrade. */
    static final int GRABS_TO_UPGRADE = 3;
    /** Its upgrade cocoon. */
    static final int COCOON_TICKS = 1200;
    /** Ticks without prey before it slides to a farther spot. */
    static final int RESTLESS_TICKS = 1200;
    /** How far a held body may be from the hold spot before the hold breaks. */
    static final double BREAK_OFF = 6.0;

    private static final EntityDataAccessor<Integer> DATA_HELD = SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.INT);
    /** The hold spot; x is NaN for none. */
    private static final EntityDataAccessor<Vector3f> DATA_SPOT = SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> DATA_UPGRADED = SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.BOOLEAN);
    /** Game time the cocoon began, -1 for none. */
    private static final EntityDataAccessor<Long> DATA_COCOON_AT = SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_MODE = SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DATA_ACTION_AT = SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.LONG);

    @Nullable private LivingEntity held;
    private int heldTicks;
    private boolean keptForGuardian;
    /** Game times of the struggle hits in the current window. */
    private final List<Long> struggles = new ArrayList<>();
    private int grabs;
    private int idleTicks;
    @Nullable private Vec3 travelTo;

    /** Whether it is upgraded: longer, lower, harder to see. */
    public boolean upgraded() {
        return entityData.get(DATA_UPGRADED);
    }

    /** The body it holds, or null. */
    @Nullable
    public LivingEntity held() {
        return held;
    }

    /** Synced id of the held body, -1 for none. */
    public int heldEntityId() {
        return entityData.get(DATA_HELD);
    }

    /** Ticks the body has been held. */
    public int heldTicks() {
        return heldTicks;
    }

    /** Whether it keeps the body unhurt for a Guardian. */
    public boolean keptForGuardianNow() {
        return held != null && keptForGuardian;
    }

    /** Struggle hits counted in the current window. */
    public int struggleCount() {
        return struggles.size();
    }

    /** Held ticks before the squeeze starts. */
    public static int grappleDamageAfterTicks() {
        return GRAPPLE_AFTER;
    }

    /** Hits from inside that break the hold. */
    public static int struggleHits() {
        return STRUGGLE_HITS;
    }

    /** Ticks within which those hits must land. */
    public static int struggleTicks() {
        return STRUGGLE_TICKS;
    }

    /** Whether it is in its upgrade cocoon. */
    public boolean cocooned() {
        return entityData.get(DATA_COCOON_AT) >= 0;
    }

    /** Game time the cocoon started. */
    public long cocoonAt() {
        return entityData.get(DATA_COCOON_AT);
    }

    /** How long the cocoon lasts. */
    public int cocoonLength() {
        return COCOON_TICKS;
    }

    /** What it is doing. */
    public Mode mode() {
        return Mode.values()[Math.floorMod(entityData.get(DATA_MODE), Mode.values().length)];
    }

    /** Its last attack. */
    public Action action() {
        return Action.values()[Math.floorMod(entityData.get(DATA_ACTION), Action.values().length)];
    }

    /** Game time of its last attack. */
    public long actionAt() {
        return entityData.get(DATA_ACTION_AT);
    }

    /** Ticks between attacks. */
    public static int cooldownTicks() {
        return COOLDOWN;
    }

    /** Synced point the held body is tethered to, or null. */
    @Nullable
    public Vec3 syncedHoldSpot() {
        Vector3f spot = entityData.get(DATA_SPOT);
        return Float.isNaN(spot.x) ? null : new Vec3(spot.x, spot.y, spot.z);
    }

    /** Largest gaze deviation allowed while held, in degrees. */
    public static double holdLookDegrees() {
        return LOOK_DEGREES;
    }

    /** A struggle hit from inside, sent by the held player's client; enough of them within the window break the hold. */
    public void struggle() {
        if (held == null) return;
        long now = level().getGameTime();
        struggles.removeIf(at -> now - at >= STRUGGLE_TICKS);
        struggles.add(now);
        if (struggles.size() >= STRUGGLE_HITS && held != null) {
            UnitMind.think(this, held.getName().getString() + " struggled free", blockPosition());
            release();
            setAction(Action.NONE, now);
        }
    }

    private void setAction(Action action, long now) {
        entityData.set(DATA_ACTION, action.ordinal());
        entityData.set(DATA_ACTION_AT, now);
    }

    private double reach() {
        return upgraded() ? REACH_UPGRADED : REACH;
    }

    // --- synced data, saving

    private void defineVineData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HELD, -1);
        builder.define(DATA_SPOT, new Vector3f(Float.NaN, 0.0F, 0.0F));
        builder.define(DATA_UPGRADED, false);
        builder.define(DATA_COCOON_AT, -1L);
        builder.define(DATA_MODE, Mode.LURKING.ordinal());
        builder.define(DATA_ACTION, Action.NONE.ordinal());
        builder.define(DATA_ACTION_AT, Long.MIN_VALUE / 2);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Runs during the super constructor, before the clock exists.
        if (wither != null) wither.synced(key);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) tag.putLong("CorePos", corePos.asLong());
        if (coreId != null) tag.putUUID("CoreIdentity", coreId);
        tag.putBoolean("Upgraded", upgraded());
        tag.putLong("CocoonAt", cocoonAt());
        tag.putInt("CocoonLength", COCOON_TICKS);
        tag.putString("Mode", mode().name());
        tag.putInt("Grabs", grabs);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        entityData.set(DATA_UPGRADED, tag.getBoolean("Upgraded"));
        entityData.set(DATA_COCOON_AT, tag.contains("CocoonAt", Tag.TAG_LONG) ? tag.getLong("CocoonAt") : -1L);
        // A slide in progress is not saved; it lurks where it was saved.
        entityData.set(DATA_MODE, Mode.LURKING.ordinal());
        grabs = tag.getInt("Grabs");
        wither.load(tag);
    }

    // --- the tick

    @Override
    public void tick() {
        if (wither.tick()) {
            if (held != null) release();
            return; // withering replaces the normal tick
        }
        super.tick();
        setYBodyRot(getYRot());
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        long now = level.getGameTime();
        if (tickCount % 20 == 0) sighted(level);
        if (cocooned()) {
            if (now - cocoonAt() >= COCOON_TICKS) {
                entityData.set(DATA_COCOON_AT, -1L);
                entityData.set(DATA_UPGRADED, true);
                UnitMind.think(this, "Came out of its cocoon upgraded", blockPosition());
            }
            return;
        }
        if (held != null) {
            holdTick(level, now);
            return;
        }
        if (mode() == Mode.TRAVELING) {
            slide();
            return;
        }
        if (now - actionAt() < COOLDOWN) return;
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach()),
                this::prey);
        if (near.isEmpty()) {
            if (++idleTicks >= RESTLESS_TICKS) {
                idleTicks = 0;
                travelTo = farSpot(level);
                if (travelTo != null) entityData.set(DATA_MODE, Mode.TRAVELING.ordinal());
            }
            return;
        }
        idleTicks = 0;
        if (near.size() >= 2) {
            spin(level, near, now);
        } else {
            whip(level, near.get(0), now);
        }
    }

    /** Whether a body is fair game: alive, not the colony's, no spectator, creative or flying player. */
    boolean prey(LivingEntity body) {
        return body != this && body.isAlive() && !body.isSpectator() && !(body instanceof CoreLinked)
                && !ColonyThralls.is(body) && !body.isPassenger()
                && !(body instanceof Player player && (player.isCreative() || player.getAbilities().flying))
                && CoreGuardianEntity.pinnedBy(body) == null && !heldByAnother(body);
    }

    private boolean heldByAnother(LivingEntity body) {
        return !level().getEntitiesOfClass(CoreVineEntity.class, body.getBoundingBox().inflate(REACH_UPGRADED + 2.0),
                v -> v != this && v.held == body).isEmpty();
    }

    /** Players who see it note their first Wrapping Vine. */
    private void sighted(ServerLevel level) {
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(16.0),
                p -> p.isAlive() && !p.isSpectator())) {
            if (!ColonyAdvancements.has(player, ColonyAdvancements.SEEN_VINE) && player.hasLineOfSight(this)) {
                ColonyAdvancements.award(player, ColonyAdvancements.SEEN_VINE);
            }
        }
    }

    /** A lash at one body; a landed whip may grapple it. */
    private void whip(ServerLevel level, LivingEntity body, long now) {
        setAction(Action.WHIP, now);
        lookAt(body);
        playSound(SoundEvents.RAVAGER_ATTACK, 0.6F, 1.6F);
        boolean landed = body.hurt(damageSources().mobAttack(this), WHIP);
        if (landed && (upgraded() || random.nextFloat() < GRAPPLE_CHANCE)) grab(level, body);
    }

    /** Several bodies at once: it spins and throws them all off. */
    private void spin(ServerLevel level, List<LivingEntity> bodies, long now) {
        setAction(Action.SPIN, now);
        playSound(SoundEvents.RAVAGER_ATTACK, 0.8F, 1.2F);
        for (LivingEntity body : bodies) {
            if (body.hurt(damageSources().mobAttack(this), WHIP * 0.5F)) {
                body.knockback(1.2, getX() - body.getX(), getZ() - body.getZ());
                body.hurtMarked = true;
            }
        }
    }

    private void lookAt(Entity body) {
        float yaw = (float) Math.toDegrees(Math.atan2(-(body.getX() - getX()), body.getZ() - getZ()));
        setYRot(yaw);
        setYHeadRot(yaw);
    }

    /** Takes hold of a body: it hangs weightless at the hold spot beside the vine. */
    void grab(ServerLevel level, LivingEntity body) {
        Vec3 away = VineHold.away(body.position().subtract(position()));
        double lift = upgraded() ? 1.0 : 1.4;
        Vec3 spot = position().add(away.x * 1.2, lift, away.z * 1.2);
        held = body;
        heldTicks = 0;
        struggles.clear();
        grabs++;
        VineHold.unweigh(body);
        entityData.set(DATA_HELD, body.getId());
        entityData.set(DATA_SPOT, new Vector3f((float) spot.x, (float) spot.y, (float) spot.z));
        if (body instanceof ServerPlayer player) ColonyAdvancements.award(player, ColonyAdvancements.SEEN_VINE);
        UnitMind.think(this, "Grappled " + body.getName().getString(), body.blockPosition());
    }

    /** Lets go: the body gets its weight back. */
    void release() {
        LivingEntity body = held;
        held = null;
        heldTicks = 0;
        keptForGuardian = false;
        struggles.clear();
        entityData.set(DATA_HELD, -1);
        entityData.set(DATA_SPOT, new Vector3f(Float.NaN, 0.0F, 0.0F));
        if (body != null) VineHold.weigh(body);
        if (level() instanceof ServerLevel level) {
            setAction(action(), level.getGameTime());
            // After a long hold it rests before its cocoon.
            if (!upgraded() && grabs >= GRABS_TO_UPGRADE && !cocooned()) {
                entityData.set(DATA_COCOON_AT, level.getGameTime());
                UnitMind.think(this, "Spun its upgrade cocoon", blockPosition());
            }
        }
    }

    private void holdTick(ServerLevel level, long now) {
        LivingEntity body = held;
        Vec3 spot = syncedHoldSpot();
        if (!body.isAlive() || body.isRemoved() || body.level() != level || spot == null
                || body.position().distanceTo(spot) > BREAK_OFF || body.isSpectator()
                || body instanceof Player player && player.isCreative()) {
            release();
            return;
        }
        heldTicks++;
        struggles.removeIf(at -> now - at >= STRUGGLE_TICKS);
        // A Guardian of its colony that wants a meal gets the body unhurt.
        keptForGuardian = !level.getEntitiesOfClass(CoreGuardianEntity.class, getBoundingBox().inflate(32.0),
                g -> g.isAlive() && coreId != null && coreId.equals(g.obriRo$getCoreId()) && g.mealsWanted() > 0).isEmpty();
        if (!(body instanceof Player)) {
            // The client pulls its own player; the server pulls every other body.
            Vec3 away = VineHold.away(spot.subtract(position()));
            Vec3 to = VineHold.target(level, spot, away, body.getBbWidth(), now);
            body.setDeltaMovement(VineHold.pull(body.position(), body.getDeltaMovement(), to));
            body.hurtMarked = true;
        }
        body.fallDistance = 0.0F;
        if (!keptForGuardian && heldTicks > GRAPPLE_AFTER && heldTicks % 20 == 0) {
            body.hurt(damageSources().mobAttack(this), SQUEEZE);
        }
        if (heldTicks >= HOLD_MAX) release();
    }

    /** A farther spot on the colony's veins, 4 to 12 blocks away. */
    @Nullable
    private Vec3 farSpot(ServerLevel level) {
        for (int tries = 0; tries < 12; tries++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            int r = 4 + random.nextInt(9);
            BlockPos column = blockPosition().offset((int) Math.round(Math.cos(angle) * r), 0, (int) Math.round(Math.sin(angle) * r));
            for (int dy = 2; dy >= -2; dy--) {
                BlockPos cell = column.above(dy);
                if (level.getBlockState(cell.below()).is(ModBlocks.INFESTED_GROUND) && level.getBlockState(cell).isAir()
                        && level.getBlockState(cell.above()).isAir()) {
                    return Vec3.atBottomCenterOf(cell);
                }
            }
        }
        return null;
    }

    /** Slides along the veins toward its new spot. */
    private void slide() {
        if (travelTo == null) {
            entityData.set(DATA_MODE, Mode.LURKING.ordinal());
            return;
        }
        Vec3 to = travelTo.subtract(position());
        double d = to.length();
        if (d <= 0.2) {
            setPos(travelTo);
            travelTo = null;
            entityData.set(DATA_MODE, Mode.LURKING.ordinal());
            return;
        }
        Vec3 step = to.scale(Math.min(0.15, d) / d);
        setPos(position().add(step));
    }

    @Override
    public void remove(RemovalReason reason) {
        if (held != null) release();
        super.remove(reason);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level() instanceof ServerLevel level && source.getEntity() instanceof Player player) {
            obriRo$getCore(level).ifPresent(core -> core.onUnitAttacked(player));
        }
        return super.hurt(source, amount);
    }

    // --- rooted

    /** Rooted: it moves only by sliding along its veins. */
    @Override
    public void move(MoverType type, Vec3 movement) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || source.is(DamageTypes.DROWN)
                || super.isInvulnerableTo(source);
    }
}
