// Stands in for the host's LivingEntity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> CLIMBABLE = net.minecraft.tags.TagKey.create(
            net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.ResourceLocation.withDefaultNamespace("climbable"));
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private float health;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public int invulnerableTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    private float speed;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    private net.minecraft.core.BlockPos sleepingPos;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemTicks;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.hasSupplier(type)
                ? DefaultAttributes.getSupplier(type) : createLivingAttributes().build());
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // The game's list also includes armor, armor toughness, absorption, scale and fall-related
        // attributes, which this one leaves out.
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
                .add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.STEP_HEIGHT);
    }

    /**
     * This defines no synced data, unlike the game's LivingEntity, which syncs health, living
     * flags and effect data. Health here is a plain field.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // equipment

    public abstract Iterable<ItemStack> getArmorSlots();

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // The swing always restarts and nothing is sent. The game instead leaves a swing that is
        // in its first half running and broadcasts the animation from a server.
        swinging = true;
        swingingArm = hand;
        swingTime = 0;
    }

    // using items

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return getItemInHand(InteractionHand.OFF_HAND) == useItem && !useItem.isEmpty()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // No LivingEntityUseItemEvent.Start is posted here, unlike NeoForge, where a listener can
        // change the use duration or cancel the start.
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemTicks = 0;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemTicks = 0;
    }

    // A use over time ran its full length: the item acts, listeners see the result, the hand takes it.
    protected void completeUsingItem() {
        if (!level().isClientSide) {
            InteractionHand hand = getUsedItemHand();
            ItemStack before = useItem.copy();
            ItemStack result = useItem.finishUsingItem(level(), this);
            result = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(
                            this, before, result)).getResultStack();
            if (result != getItemInHand(hand)) setItemInHand(hand, result);
        }
        stopUsingItem();
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItemTicks : 0;
    }

    // A raised shield blocks once it has been up for five ticks.
    public boolean isBlocking() {
        // Only the shield item counts here, whereas the game asks whether the item's use blocks,
        // so other blocking items never block in this stub.
        return isUsingItem() && useItem.is(net.minecraft.world.item.Items.SHIELD) && getTicksUsingItem() >= 5;
    }

    // health and death

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // No LivingHealEvent is posted here, unlike NeoForge, where listeners can change or cancel
        // the healing.
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        // Any hit within ten ticks of the last is refused whatever its size. The game instead lets
        // a stronger hit through for the amount above the last one, and lets cooldown-bypassing
        // damage through.
        if (invulnerableTime > 10) return false;
        net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent incoming = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        invulnerableTime = 20;
        hurtDuration = 10;
        hurtTime = hurtDuration;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        // Damage lands in full: armor, absorption, blocking and resistance reduce nothing here,
        // and no knockback or sound follows.
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    // A living body is killed through its ordinary death, by damage nothing stops.
    @Override
    public void kill() {
        hurt(damageSources().source(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        // A listener that cancels the death keeps the body alive (and must mend its health).
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            // The drops are gathered first, shown to listeners, and only then added to the level.
            captureDrops(new ArrayList<>());
            dropAllDeathLoot(serverLevel, source);
            java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops = captureDrops(null);
            if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, drops)).isCanceled()) {
                drops.forEach(serverLevel::addFreshEntity);
            }
        }
        // No kill score goes to the attacker and no death event reaches clients, though the game
        // does both.
        setPose(Pose.DYING);
    }

    // The type's loot table, rolled and dropped at the body, unless mob loot is off.
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Only the loot table drops here, unlike the game, which also drops equipment, custom
        // death loot and experience.
        if (!level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOMOBLOOT)) return;
        LootTable table = level.getServer().reloadableRegistries().getLootTable(getLootTable());
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity())
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
        table.getRandomItems(params).forEach(this::spawnAtLocation);
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    public ResourceKey<LootTable> getLootTable() {
        return getType().getDefaultLootTable();
    }

    // The last damage taken, forgotten 40 ticks later unless the body is dead.
    public DamageSource getLastDamageSource() {
        if (!isDeadOrDying() && level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void knockback(double strength, double x, double z) {
        // No LivingKnockBackEvent is posted first, unlike NeoForge, where listeners can change or
        // cancel the knockback.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        // This gives no sound, where the game gives the generic hurt sound; getDeathSound likewise
        // gives none in place of the generic death sound.
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    public float getVoicePitch() {
        return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    public float getScale() {
        // The scale is fixed at 1, unlike the game, which reads the scale attribute.
        return 1.0F;
    }

    public boolean isBaby() {
        return false;
    }

    // attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // This uses the bare jump strength, with no block jump factor, jump boost, sprint push or
        // LivingJumpEvent as in the game.
        setDeltaMovement(motion.x, Math.max(getAttributeValue(Attributes.JUMP_STRENGTH), motion.y), motion.z);
        hasImpulse = true;
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    public boolean onClimbable() {
        return level().getBlockState(blockPosition()).is(CLIMBABLE);
    }

    public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() {
        return java.util.Optional.ofNullable(sleepingPos);
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    // Lies down on the bed: the body rests at the bed's centre, a little above its floor.
    public void startSleeping(net.minecraft.core.BlockPos bed) {
        if (isPassenger()) stopRiding();
        sleepingPos = bed.immutable();
        setPose(Pose.SLEEPING);
        setPos(bed.getX() + 0.5, bed.getY() + 0.6875, bed.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
    }

    // Gets up: the body stands beside the bed where it fits on ground, else on top of the bed.
    public void stopSleeping() {
        BlockPos bed = sleepingPos;
        sleepingPos = null;
        setPose(Pose.STANDING);
        if (bed == null) return;
        BlockPos stand = bed.above();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos beside = bed.relative(side);
            Vec3 at = Vec3.atBottomCenterOf(beside);
            if (level().noCollision(this, getBoundingBox().move(at.x - getX(), at.y - getY(), at.z - getZ()))
                    && !level().getBlockState(beside.below()).getCollisionShape(level(), beside.below()).isEmpty()) {
                stand = beside;
                break;
            }
        }
        setPos(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    // effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean canBeAffected(MobEffectInstance instance) {
        // Every effect is accepted here, unlike the game, which refuses some for certain entities
        // and lets NeoForge listeners decide.
        return true;
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffectInstance running = activeEffects.get(instance.getEffect());
        if (running == null) {
            activeEffects.put(instance.getEffect(), instance);
            instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
            instance.onEffectStarted(this);
            effectAdded(instance);
            return true;
        }
        if (running.update(instance)) {
            running.getEffect().value().removeAttributeModifiers(attributes);
            running.getEffect().value().addAttributeModifiers(attributes, running.getAmplifier());
            effectAdded(running);
            return true;
        }
        return false;
    }

    private void effectAdded(MobEffectInstance instance) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Added(this, instance));
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // No MobEffectEvent.Remove is posted here, unlike NeoForge, where a listener can keep the
        // effect.
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        removed.getEffect().value().removeAttributeModifiers(attributes);
        return true;
    }

    // Removes every effect that this cure (milk, a totem) takes away.
    public boolean removeEffectsCuredBy(net.neoforged.neoforge.common.EffectCure cure) {
        boolean any = false;
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            java.util.Set<net.neoforged.neoforge.common.EffectCure> cures = new java.util.HashSet<>();
            instance.getEffect().value().fillEffectCures(cures, instance);
            if (cures.contains(cure)) any |= removeEffect(instance.getEffect());
        }
        return any;
    }

    protected void tickEffects() {
        Iterator<Holder<MobEffect>> it = new ArrayList<>(activeEffects.keySet()).iterator();
        while (it.hasNext()) {
            Holder<MobEffect> key = it.next();
            MobEffectInstance instance = activeEffects.get(key);
            if (instance != null && !instance.tick(this)) removeEffect(key);
        }
    }

    // rotation

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    // size

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    // sight

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof net.minecraft.world.entity.player.Player player && player.isCreative());
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    protected void pushEntities() {
        for (Entity other : level().getEntities(this, getBoundingBox(), Entity::isPushable)) push(other);
    }

    // ticking

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (isUsingItem()) {
            useItemTicks++;
            int duration = useItem.getUseDuration(this);
            if (duration > 0 && useItemTicks >= duration) completeUsingItem();
        }
        if (!level().isClientSide) tickEffects();
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        aiStep();
    }

    public void aiStep() {
        if (jumping && onGround()) jumpFromGround();
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    // Plain motion: the wanted walk, then gravity and drag (a jump rises its whole height first).
    public void travel(Vec3 input) {
        Vec3 motion = getDeltaMovement();
        if (input.lengthSqr() > 1.0E-7) {
            float yaw = getYRot() * ((float) Math.PI / 180F);
            double sx = input.x * Mth.cos(yaw) - input.z * Mth.sin(yaw);
            double sz = input.z * Mth.cos(yaw) + input.x * Mth.sin(yaw);
            motion = new Vec3(sx * speed, motion.y, sz * speed);
        }
        setDeltaMovement(motion);
        move(MoverType.SELF, motion);
        applyGravity();
        Vec3 after = getDeltaMovement();
        // Drag is fixed here, unlike the game, which uses the friction of the block underfoot and
        // separate motion in water, lava and gliding.
        setDeltaMovement(after.x * 0.6, after.y * 0.98, after.z * 0.6);
    }

    // saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // This saves less than the game, which also stores absorption, active effects, attributes,
        // sleeping position and more.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
