package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.ai.CoreBoltNavigation;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModParticles;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A Core turret's bolt, built on the shulker bullet.
 *
 * <p>Homing re-steers toward the target's current centre every tick rather than a frozen vector,
 * with no gravity and a speed cap of MAX_SPEED. Impacts are filtered through the targeting
 * policy, and a block hit detonates in place. Breaching bolts instead fly to one block and
 * shoot it out.
 */

public final class CoreBoltEntity extends ShulkerBullet implements CoreLinked {

    public static final ResourceKey<DamageType> DIRECT_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ObriRoMod.id("bolt_direct"));
    public static final ResourceKey<DamageType> BLAST_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ObriRoMod.id("bolt_blast"));

    /**
     * NBT key for the owning Core's position.
     */
    private static final String CORE_POS_TAG = "CorePos";
    /**
     * NBT key for the target's id; the id persists, unlike a live entity reference.
     */
    private static final String TARGET_TAG = "CoreTarget";
    /**
     * Flight cap in ticks, a safety net after which the bolt detonates.
     */
    private static final int MAX_LIFETIME = 240;
    /**
     * Homing must never add energy. The bolt can't be accelerated past this speed.
     */
    private static final double MAX_SPEED = 0.65;
    /**
     * Area of effect radius of a detonation.
     */
    private static final double BLAST_RADIUS = 4.0;
    /**
     * Horizontal knockback velocity at full strength.
     */
    private static final double KNOCKBACK_VELOCITY = 3.5;
    /**
     * Cap to flight without a target, then detonating in place.
     */
    static final int LOST_TARGET_FLIGHT = 60;
    /**
     * Speed cap while rising without a target, slower than MAX_SPEED.
     */
    private static final double RISE_SPEED = 0.4;
    /**
     * Ticks spent without a target; reset whenever homing has an aim.
     */
    private int lostTargetTicks;
    private BlockPos corePos;
    /**
     * Identity of the owning Core, bound when the core position is set.
     */
    private java.util.UUID coreId;
    /**
     * Persists; the live reference below is rebuilt from it.
     */
    private UUID targetId;
    /**
     * Not saved; cleared on load and looked up again by id.
     */
    private Entity target;
    /**
     * Guard that keeps detonate to a single run.
     */
    private boolean detonated;

    @Override
    public java.util.UUID obriRo$getCoreId() {
        return coreId;
    }

    @Override
    public void obriRo$setCoreId(java.util.UUID id) {
        coreId = id;
    }

    /**
     * Steering helper for the homing aim.
     */
    private final CoreBoltNavigation flight = new CoreBoltNavigation();
    /**
     * Chance that a shot-out block drops as an item.
     */
    public static final float BREACH_DROP_CHANCE = 0.5F;
    /**
     * Speed of a breaching bolt, below MAX_SPEED.
     */
    private static final double BREACH_SPEED = 0.5;
    /**
     * Ticks a breaching bolt may fly before it pops (2 seconds).
     */
    private static final int BREACH_LIFETIME = 40;
    /**
     * The block this bolt is sent to shoot out; null for a turret shot.
     */
    private BlockPos breach;

    /**
     * Rolls whether a shot-out block drops.
     */
    public static boolean rollsDrop(RandomSource random) {
        // nextFloat is in [0, 1), so this is true half the time.
        return random.nextFloat() < BREACH_DROP_CHANCE;
    }

    /**
     * Breaks the block, optionally dropping it.
     */
    public static void shootOff(Level level, BlockPos pos, Entity bolt, boolean drop) {
        level.destroyBlock(pos, drop, bolt);
    }

    /**
     * Range within which turrets clear blocks, from the config.
     */
    public static double breachRange() {
        return ColonyConfig.get(ColonyConfig.TURRET_CLEAR_RANGE);
    }

    /**
     * Synced so clients know a bolt is breaching; on load it is recomputed from the breach
     * position, or for display bolts read from the saved look.
     */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_BREACHING =
            SynchedEntityData.defineId(CoreBoltEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set for display bolts, which never fly.
     */
    private boolean heldForShowcase;
    /**
     * Thorn particles in a full detonation burst.
     */
    public static final int BURST_THORNS = 56;
    /**
     * Thorn particles when a breaching bolt pops.
     */
    public static final int POP_THORNS = 8;
    static final double BURST_SPEED = 0.42;
    static final double POP_SPEED = 0.22;

    public CoreBoltEntity(EntityType<? extends CoreBoltEntity> type, Level level) {
        super(type, level);
        // No gravity, so only homing, rising or breaching changes the velocity.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BREACHING, false);
    }

    public boolean breaching() {
        return entityData.get(DATA_BREACHING);
    }

    /**
         * A motionless bolt for display, not a fired shot.
         */
    public static CoreBoltEntity forShowcase(net.minecraft.server.level.ServerLevel level, Vec3 at, float yaw, boolean breaching) {
        CoreBoltEntity bolt = new CoreBoltEntity(ModEntities.BOLT, level);
        bolt.moveTo(at.x, at.y, at.z, yaw, 0);
        bolt.heldForShowcase = true;
        bolt.entityData.set(DATA_BREACHING, breaching);
        bolt.setDeltaMovement(Vec3.ZERO);
        return bolt;
    }

    /**
     * A bolt that exists only to dig. Not a shot aimed at an entity, so flight resolves to a block.
     */
    public static CoreBoltEntity createBreaching(ServerLevel level, LivingEntity owner, BlockPos block, BlockPos corePos) {
        CoreBoltEntity bolt = new CoreBoltEntity(ModEntities.BOLT, level);
        bolt.setOwner(owner);
        bolt.breach = block.immutable();
        bolt.entityData.set(DATA_BREACHING, true);
        bolt.obriRo$setCorePos(corePos);
        Vec3 start = launchPoint(owner);
        bolt.moveTo(start.x, start.y, start.z, owner.getYRot(), owner.getXRot());
        // Fired straight at the block centre at BREACH_SPEED; breachTick keeps re-aiming.
        bolt.setDeltaMovement(Vec3.atCenterOf(block).subtract(start).normalize().scale(BREACH_SPEED));
        bolt.faceMovement();
        bolt.hasImpulse = true;
        return bolt;
    }

    public BlockPos breach() {
        return breach;
    }

    /**
     * Whether a bolt may shoot out the block: solid, breakable, without a block entity and not one of this mod's blocks.
     */
    public static boolean clearable(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Blocks without collision, like plants, are never cleared.
        if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) {
            return false;
        }
        // A negative destroy speed marks an unbreakable block.
        if (state.getDestroySpeed(level, pos) < 0) {
            return false;
        }
        if (state.hasBlockEntity()) {
            return false;
        }
        // Every block in the core_colony namespace is exempt.
        return !BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .getNamespace().equals("core_colony");
    }

    /**
     * Fly to the breached cell, pop once it is no longer clearable or the lifetime runs out.
     */
    private void breachTick() {
        // Pops on tick 41, or as soon as the block is gone or no longer clearable, e.g. broken by
        // someone else.
        if (tickCount > BREACH_LIFETIME || !clearable(level(), breach)) {
            pop();
            return;
        }

        Vec3 aim = Vec3.atCenterOf(breach).subtract(position());
        // Skipped near the exact centre, where normalising is unstable; the previous velocity
        // carries the bolt on.
        if (aim.lengthSqr() > 1.0E-6) {
            // Capped at BREACH_SPEED, with a floor so the bolt keeps moving when close
            setDeltaMovement(aim.normalize().scale(Math.min(BREACH_SPEED, Math.max(0.1, aim.length()))));
        }
        hasImpulse = true;
    }

    /**
     * True when the bolt is inside the target cell or crosses it this tick.
     */
    private boolean breachHit() {
        AABB cell = new AABB(breach);
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        // contains catches a bolt already inside the cell; clip catches one crossing it within
        // this tick's step.
        return cell.contains(from) || cell.clip(from, to).isPresent();
    }

    /**
     * A small puff of thorns with no damage, then discard.
     */
    private void pop() {
        if (level() instanceof ServerLevel server) {
            thorns(server, getX(), getY(), getZ(), POP_THORNS, POP_SPEED, 3);
        }
        discard();
    }

    /**
     * Dark sap-coloured dust mixed into the thorns.
     */
    private static final DustParticleOptions SAP =
            new DustParticleOptions(new Vector3f(18 / 255f, 10 / 255f, 16 / 255f), 1.2f);
    /**
     * How many thorns have been sent, for testing.
     */
    public static int thornsSentForTests;

    /**
     * The full detonation burst of thorns.
     */
    public static void spikeBurst(ServerLevel level, double x, double y, double z) {
        thorns(level, x, y, z, BURST_THORNS, BURST_SPEED, 10);
    }

    private static void thorns(ServerLevel level, double x, double y, double z, int count, double speed, int sap) {
        // Zero offsets start every thorn at the point; the last argument sets their random speed.
        level.sendParticles(ModParticles.THORN, x, y, z, count, 0, 0, 0, speed);
        // Sap dust is scattered within 0.3 blocks and does not move.
        level.sendParticles(SAP, x, y, z, sap, 0.3, 0.3, 0.3, 0);
        thornsSentForTests += count;
    }

    /**
     * A turret shot homing on the target.
     */
    public static CoreBoltEntity create(ServerLevel level, LivingEntity owner, LivingEntity target, BlockPos corePos) {
        CoreBoltEntity bolt = new CoreBoltEntity(ModEntities.BOLT, level);
        bolt.setOwner(owner);
        bolt.target = target;
        bolt.targetId = target.getUUID();
        bolt.obriRo$setCorePos(corePos);
        Vec3 start = launchPoint(owner);
        bolt.moveTo(start.x, start.y, start.z, owner.getYRot(), owner.getXRot());
        // Seeded at low speed along the straight line to the target. Homing takes over from there.
        Vec3 initial = initialDirection(owner, target).scale(0.35);
        bolt.setDeltaMovement(initial);
        bolt.faceMovement();

        // Sync the initial velocity to clients.
        bolt.hasImpulse = true;
        return bolt;
    }

    /**
     * Model yaw for the bolt's nose.
     */
    public static float noseTurn(float yRot) {
        // Example: a yaw of 0 gives a model turn of 90.
        return 90F - yRot;
    }

    /**
         * Model pitch for the bolt's nose.
         */
    public static float noseTip(float xRot) {
        return -xRot;
    }

    /**
     * Points the rotation along the current motion; does nothing when the bolt is still.
     */
    public void faceMovement() {
        Vec3 movement = getDeltaMovement();

        // atan2 of a zero vector has no direction, so the previous rotation is kept.
        if (movement.lengthSqr() < 1.0E-12) {
            return;
        }

        setYRot((float) (Mth.atan2(movement.z, movement.x) * (180F / (float) Math.PI)) + 90F);
        // Example: straight up gives pitch -90, level flight gives 0.
        setXRot((float) (Mth.atan2(movement.horizontalDistance(), movement.y) * (180F / (float) Math.PI)) - 90F);
        // Matching the previous rotation avoids interpolating from an old angle on the first
        // frame.
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * Where bolts leave the owner: just below its eyes.
     */
    public static Vec3 launchPoint(LivingEntity owner) {
        return new Vec3(owner.getX(), owner.getEyeY() - 0.15, owner.getZ());
    }

    /**
     * Straight-line direction from the launch point to the target's eyes.
     */
    public static Vec3 initialDirection(LivingEntity owner, LivingEntity target) {
        return target.getEyePosition().subtract(launchPoint(owner)).normalize();
    }

    @Override
    public void tick() {
        // Only the base entity tick runs here; the inherited shulker bullet tick is never called,
        // so this method does all steering, hit testing and movement itself.
        baseTick();
        // Display bolts stay put.
        if (isRemoved() || heldForShowcase) {
            return;
        }

        // Steering runs only on the server; clients move by the synced velocity alone.
        if (!level().isClientSide && breach != null) {
            breachTick();
            if (isRemoved()) {
                return;
            }
            if (breachHit()) {
                // A synthetic hit at the cell centre; the face is arbitrary, and onHitBlock only
                // compares the position.
                onHitBlock(new BlockHitResult(Vec3.atCenterOf(breach), Direction.UP, breach, false));
                if (isRemoved()) {
                    return; // pop() already discarded us
                }
            }
        } else if (!level().isClientSide) {
            // 240 ticks is 12 seconds at 20 ticks per second.
            if (tickCount > MAX_LIFETIME) {
                // Lifetime safety net.
                detonate();
                return;
            }

            updateHomingVelocity();
            if (isRemoved()) {
                return;
            }
            // Hit test along the movement, filtered by canHitEntity.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                onHit(hit);
                if (isRemoved()) {
                    return; // the impact discarded the bolt
                }
            }
        }

        // Move by the current velocity.
        checkInsideBlocks();
        Vec3 movement = getDeltaMovement();
        // Position is set directly, without collision; blocks are handled by the hit test above,
        // or the breach check for breaching bolts.
        setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
        ProjectileUtil.rotateTowardsMovement(this, 0.5F);
    }

    /**
     * Steered from its velocity every tick toward the target's current centre.
     */
    private void updateHomingVelocity() {
        Entity currentTarget = resolveTarget();
        // The policy is checked before liveness, so a target that turns ineligible, or an owner
        // that is no longer a Mob, makes the bolt vanish without a blast.
        if (currentTarget != null && !policyAllows(currentTarget)) {
            // The policy no longer allows this target.
            discard();
            return;
        }
        if (currentTarget == null || !currentTarget.isAlive()) {
            riseWithoutTarget();
            return;
        }

        // Aim at the point the navigation steers toward.
        Vec3 aim = flight.steer(this, currentTarget.getBoundingBox().getCenter()).subtract(position());
        if (aim.lengthSqr() < 1.0E-6) {
            riseWithoutTarget();
            return;
        }

        lostTargetTicks = 0;
        // Speed shrinks when the aim point is closer than MAX_SPEED, e.g. 0.3 blocks away gives
        // 0.3 per tick, so the bolt does not overshoot.
        Vec3 desired = aim.normalize().scale(Math.min(MAX_SPEED, aim.length()));
        // Blend for a curved approach.
        Vec3 steered = getDeltaMovement().scale(0.72).add(desired.scale(0.28));
        if (steered.lengthSqr() > MAX_SPEED * MAX_SPEED) {
            // Otherwise a hard turn accelerates the bolt.
            steered = steered.normalize().scale(MAX_SPEED);
        }
        // Fall back to the direct aim when the blended path is blocked
        if (!CoreBoltNavigation.clear(this, position(), position().add(steered))) {
            steered = desired;
        }
        setDeltaMovement(steered);

        hasImpulse = true;
    }

    /**
     * Drift upward without a target until LOST_TARGET_FLIGHT runs out, then detonate.
     */
    private void riseWithoutTarget() {
        // Pre-increment: the bolt detonates on the 61st consecutive tick without an aim, and any
        // tick with an aim resets the count.
        if (++lostTargetTicks > LOST_TARGET_FLIGHT) {
            detonate();
            return;
        }

        // From rest this converges on 0.12 / (1 - 0.7) = 0.4 blocks per tick upward, which is
        // exactly RISE_SPEED, so the cap only trims leftover sideways speed.
        Vec3 steered = getDeltaMovement().scale(0.7).add(0, 0.12, 0);
        if (steered.lengthSqr() > RISE_SPEED * RISE_SPEED) {
            steered = steered.normalize().scale(RISE_SPEED);
        }
        setDeltaMovement(steered);
        hasImpulse = true;
    }

    private Entity resolveTarget() {
        // A dead but not yet removed target is still returned; the liveness check then sends the
        // bolt rising.
        if (target != null && !target.isRemoved()) {
            return target;
        }
        // Re-resolve by id, e.g. after loading.
        if (targetId != null && level() instanceof ServerLevel server) {
            // Null when the entity is not loaded, which also sends the bolt rising.
            target = server.getEntity(targetId);
        }
        return target;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Breaching bolts hit no entities.
        return breach == null && policyAllows(entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        strike(result.getEntity());
    }

    /**
     * Direct hit: damage the entity, then detonate.
     */
    public void strike(Entity hit) {
        // Returns quietly on clients and for targets the policy no longer allows.
        if (!policyAllows(hit) || !(level() instanceof ServerLevel server)) {
            return;
        }

        // Read before the hit lands.
        boolean braced = braced(hit);
        // The cast holds because policyAllows passed only for living entities.
        boolean blocked = hurt((LivingEntity) hit, damageSource(server, DIRECT_DAMAGE),
                (float) ColonyConfig.get(ColonyConfig.TURRET_DAMAGE), position());
        // The brace cue plays only when the shield stopped nothing, e.g. not facing the shot or in
        // phase 3.
        if (braced && !blocked) {
            // Audible cue that the brace held.
            level().playSound(null, hit.getX(), hit.getY(), hit.getZ(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 1.15F);
        }
        detonate();
    }

    /**
     * A sneaking player blocking with a shield; braced victims keep their motion.
     */
    public static boolean braced(Entity entity) {
        return entity instanceof Player player
                && (player.isShiftKeyDown() || player.isCrouching())
                && player.isBlocking()
                && player.getUseItem().is(Items.SHIELD);
    }

    /**
     * Applies damage under the shield and blast protection rules.
     *
     * <p>A shield facing the shot stops all damage in phase one and all but one point in phase two.
     * Braced victims keep the motion they had before the hit. Returns whether the shield stopped any damage.
     */
    private boolean hurt(LivingEntity victim, DamageSource source, float amount, Vec3 from) {
        // Motion is captured before damage so a braced victim can be put back to it after vanilla
        // knockback from victim.hurt.
        Vec3 motion = victim.getDeltaMovement();
        boolean braced = braced(victim);

        float landed = amount;
        boolean shieldFaced = shieldTowards(victim, from);

        if (shieldFaced && level() instanceof ServerLevel server) {
            // With no Core found the phase defaults to 3, which lets the full damage through a
            // shield.
            int phase = obriRo$getCore(server).map(core -> core.phase().number()).orElse(3);
            // Example: 6 damage gives 0 at phase 1, 1 at phase 2 and 6 at phase 3; at phase 2 a
            // hit of 1 or less is not reduced and counts as unblocked.
            landed = phase <= 1 ? 0 : phase == 2 ? Math.min(amount, 1) : amount;
            if (landed < amount) {
                blockWith(victim, amount - landed);
            }
        }

        // Read before blast protection applies, so armour reduction never counts as a shield
        // block.
        boolean shieldStopped = landed < amount;

        // Blast protection scales what the shield let through


        landed *= blastProtectionShare(victim);
        // When nothing lands, victim.hurt is not called at all and the hit counts as not taken.
        boolean took = landed > 0 && victim.hurt(source, landed);



        ColonyAdvancements.boltHit(victim, shieldFaced, took);

        // Setting hurtMarked makes the server send the restored velocity to the victim's client.
        if (braced) {
            victim.setDeltaMovement(motion);
            victim.hurtMarked = true;
        }
        return shieldStopped;
    }

    /**
     * Share of damage taken: all of it without blast protection, two thirds at level one and one third above.
     */
    public static float blastProtectionShare(LivingEntity victim) {
        Holder.Reference<Enchantment> blast = victim.level().registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(Enchantments.BLAST_PROTECTION);
        int level = EnchantmentHelper.getEnchantmentLevel(blast, victim);
        // Levels two and above all give the same one-third share.
        return level <= 0 ? 1 : level == 1 ? 2F / 3 : 1F / 3;
    }

    /**
     * True when the victim blocks with a shield facing into the shot.
     */
    private static boolean shieldTowards(LivingEntity victim, Vec3 from) {
        if (!victim.isBlocking() || !victim.getUseItem().is(Items.SHIELD)) {
            return false;
        }
        // Pitch is fixed at 0, so only the horizontal facing of the head counts.
        Vec3 facing = Vec3.directionFromRotation(0, victim.getYHeadRot());
        Vec3 incoming = from.vectorTo(victim.position());
        incoming = new Vec3(incoming.x, 0, incoming.z).normalize();
        // A negative dot product means the victim faces against the shot's travel, i.e. toward its
        // source. A source straight above, with no horizontal offset, gives a zero vector and
        // counts as not faced.
        return incoming.dot(facing) < 0;
    }

    /**
     * Plays the block sound and, for larger stops, wears the shield down, breaking it when spent.
     */
    private void blockWith(LivingEntity victim, float stopped) {
        level().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1F, 0.8F + random.nextFloat() * 0.4F);
        // Stops under 3 points only play the sound. Example: a 5.5-point stop costs 1 + 5 = 6
        // durability.
        if (stopped < 3) {
            return;
        }

        ItemStack shield = victim.getUseItem();
        InteractionHand hand = victim.getUsedItemHand();
        shield.hurtAndBreak(1 + Mth.floor(stopped), victim, LivingEntity.getSlotForHand(hand));
        // A broken shield leaves an empty stack, so the hand is cleared and blocking ends.
        if (shield.isEmpty()) {
            victim.stopUsingItem();
            victim.setItemInHand(hand, ItemStack.EMPTY);
            level().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 0.8F, 0.8F + random.nextFloat() * 0.4F);
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (level().isClientSide) {
            return;
        }

        if (breach != null) {
            // Shoot out the cell if it is still clearable, then pop.

            if (result.getBlockPos().equals(breach) && clearable(level(), breach)) {
                shootOff(level(), breach, this, rollsDrop(random));
            }
            pop();
            return;
        }
        // A turret shot detonates on any block it touches.
        detonate();
    }

    /**
         * Area damage and knockback around the bolt, at most once, then discard.
         */
    private void detonate() {
        // The flag keeps detonation to once, even when a lifetime expiry, a direct strike and
        // damage to the bolt all reach it. Clients never detonate.
        if (detonated || !(level() instanceof ServerLevel server)) {
            return;
        }
        detonated = true;
        Vec3 center = position();
        DamageSource blast = damageSource(server, BLAST_DAMAGE);

        for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(BLAST_RADIUS),
                entity -> entity.isAlive() && entity != getOwner() && policyAllows(entity))) {
            Vec3 offset = victim.position().subtract(center);
            // The inflated box is a cube; keep to the sphere.
            double distance = offset.length();
            if (distance > BLAST_RADIUS) {
                continue;
            }
            // Read before the damage; braced victims get neither knockback nor a change in their
            // motion.
            boolean braced = braced(victim);
            hurt(victim, blast, (float) ColonyConfig.get(ColonyConfig.TURRET_BLAST_DAMAGE), center);


            if (braced) {
                continue;
            }
            // Falls from 1 at the centre toward 0.5 at the edge, floored at 0.55.
            double falloff = 1 - distance / (BLAST_RADIUS * 2);
            applyKnockback(victim, center, Math.max(0.55, falloff));
        }

        // The burst sits 0.15 above the bolt's position.
        spikeBurst(server, getX(), getY() + 0.15, getZ());
        server.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.8F, 0.85F + random.nextFloat() * 0.2F);
        discard();
    }

    /**
     * Only living entities that the owning mob's targeting policy would attack.
     */
    private boolean policyAllows(Entity entity) {
        // Nothing is allowed unless the owner is currently a Mob, so a bolt whose owner is gone or
        // was never a Mob hits nothing and is discarded on its next homing step.
        return entity instanceof LivingEntity living
                && getOwner() instanceof Mob owner
                && CoreTargeting.shouldAttack(owner, living);
    }

    /**
     * Horizontal push away from the blast with a small lift.
     */
    private static void applyKnockback(LivingEntity victim, Vec3 center, double strengthScale) {
        Vec3 offset = victim.position().subtract(center);
        Vec3 horizontal = new Vec3(offset.x, 0, offset.z);


        // A victim standing on the blast centre is pushed backwards from where it looks.
        if (horizontal.lengthSqr() < 1.0E-4) {
            horizontal = victim.getViewVector(1).scale(-1);
            horizontal = new Vec3(horizontal.x, 0, horizontal.z);
        }

        // Fallback when the view vector is vertical.


        if (horizontal.lengthSqr() < 1.0E-4) {
            // Last resort when both the offset and the view vector have no horizontal part.
            horizontal = new Vec3(0.01, 0, 0);
        }
        Vec3 push = horizontal.normalize().scale(KNOCKBACK_VELOCITY * strengthScale);
        // Push adds to current motion. At full strength that is 3.5 horizontal and 0.7 up.
        victim.push(push.x, 0.7 * strengthScale, push.z);
        // Without this, players would not receive the new velocity.
        victim.hurtMarked = true;
    }

    private DamageSource damageSource(ServerLevel level, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> key) {
        Registry<DamageType> registry = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        Holder<DamageType> type = registry.getHolderOrThrow(key);
        // The bolt is the direct source and its owner the cause.
        return new DamageSource(type, this, getOwner());
    }

    @Override
    public boolean isPickable() {
        // Pickable so it can be attacked, which reaches hurt and detonates it.
        return true;
    }

    /**
     * Any damage the bolt can take detonates it.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any other source detonates it on the server and reports damage taken on both sides.
        if (isInvulnerableTo(source)) {
            return false;
        }
        if (!level().isClientSide) {
            detonate();
        }
        return true;
    }

    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        // Stored as an immutable copy, and the Core identity is bound again on every set.
        corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(level());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Absent fields are not written and read back as null.
        if (corePos != null) {
            tag.putLong(CORE_POS_TAG, corePos.asLong());
        }
        if (coreId != null) {
            tag.putUUID("CoreIdentity", coreId);
        }
        if (targetId != null) {
            tag.putUUID(TARGET_TAG, targetId);
        }
        if (breach != null) {
            tag.putLong("Breach", breach.asLong());
        }
        if (heldForShowcase) {
            tag.putBoolean("Showcase", true);
            tag.putBoolean("ShowcaseBreaching", breaching());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains(CORE_POS_TAG, net.minecraft.nbt.Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong(CORE_POS_TAG)) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        targetId = tag.hasUUID(TARGET_TAG) ? tag.getUUID(TARGET_TAG) : null;
        target = null; // resolved again from targetId
        breach = tag.contains("Breach", net.minecraft.nbt.Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong("Breach")) : null;
        heldForShowcase = tag.getBoolean("Showcase");
        // Keeps the synced flag in step with the loaded breach position or display look.
        entityData.set(DATA_BREACHING, breach != null || (heldForShowcase && tag.getBoolean("ShowcaseBreaching")));
    }

}
