package dev.obriro.entity;

import dev.obriro.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A glob of sap spat by a guardian at a patient.
 *
 * The glob follows an arc fixed at the throw, from the mouth to the middle of the target, and
 * hands over to {@link GuardianWarden#landed} when it arrives. Anything solid on the way splats
 * it, and a lost target or a glob past its lifetime splats too. It is never saved.
 */
public final class SapGlobEntity extends Projectile implements ItemSupplier {

    /** Arc height at zero distance. */
    static final double ARC_BASE = 1.2;
    /** Arc height gained per block of flight distance. */
    static final double ARC_PER_BLOCK = 0.12;
    /** Ticks after which a glob that has not landed splats. */
    static final int MAX_LIFE = 80;

    /**
     * Set only by spit(). A glob made any other way has no start and splats on its first server
     * tick.
     */
    @Nullable
    private Vec3 from;
    /** Total flight ticks, fixed at throw. */
    private int flight = 1;
    /**
     * Counts server ticks since the throw, and stops while held for the showcase.
     */
    private int age = 0;
    private double arc = 0;
    private float amount = 0;
    @Nullable
    private UUID targetId;
    @Nullable
    private Entity target;
    /** The tree passed on to the landing, if any. */
    @Nullable
    private BlockPos tree;
    /** The core position passed on to the landing, if any. */
    @Nullable
    private BlockPos corePos;
    private boolean relight;
    /** Stopped for the showcase: it no longer moves. */
    private boolean held;
    @Nullable
    private ItemStack look;

    public SapGlobEntity(EntityType<? extends SapGlobEntity> type, Level level) {
        super(type, level);
        // The path is placed directly each tick, so gravity must not pull it off.
        this.setNoGravity(true);
    }

    /**
     * Throw a glob at a target. The path is fixed here and never re-derived.
     * Null if the glob could not be created or added to the level.
     */
    @Nullable
    static SapGlobEntity spit(ServerLevel level, CoreGuardianEntity g, Entity target, float amount,
                              @Nullable BlockPos tree, boolean relight, @Nullable BlockPos corePos) {
        SapGlobEntity glob = ModEntities.SAP_GLOB.create(level);
        if (glob == null) {
            return null;
        }
        Vec3 mouth = GuardianWarden.mouth(g);
        Vec3 aim = aimOf(target);
        double dist = mouth.distanceTo(aim);
        glob.moveTo(mouth.x, mouth.y, mouth.z, g.getYRot(), 0.0f);
        glob.from = mouth;
        // For example, 10 blocks gives 6 + 12 = 18 flight ticks and an arc of 1.2 + 1.2 = 2.4
        // blocks.
        glob.flight = flightTicksFor(dist);
        glob.arc = ARC_BASE + ARC_PER_BLOCK * dist;
        glob.amount = amount;
        glob.target = target;
        glob.targetId = target.getUUID();
        // Immutable copies, so later changes to the caller's positions don't move the landing.
        glob.tree = tree == null ? null : tree.immutable();
        glob.relight = relight;
        glob.corePos = corePos == null ? null : corePos.immutable();
        glob.setOwner(g);
        // If the level rejects the entity, the caller gets null and nothing was thrown.
        return level.addFreshEntity(glob) ? glob : null;
    }

    /** Flight ticks for a distance, clamped to 8..28. */
    public static int flightTicksFor(double distance) {
        // For example, 1 block gives 7.2, which rounds to 7 and clamps to 8, and 20 blocks gives
        // 30, which clamps to 28.
        return Mth.clamp((int) Math.round(6.0 + distance * 1.2), 8, 28);
    }

    /** Where a glob aims: center of the target's body. */
    static Vec3 aimOf(Entity target) {
        return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
    }

    public int flightTicks() {
        return flight;
    }

    @Nullable
    public Entity patient() {
        return target;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Flight is decided only on the server. A held glob stops aging, so it never reaches
        // MAX_LIFE.
        if (!(this.level() instanceof ServerLevel server) || held) {
            return;
        }
        age++;
        if (target == null && targetId != null) {
            // Resolves the target from its UUID whenever the reference is not set.
            target = server.getEntity(targetId);
        }
        if (from == null || target == null || !target.isAlive() || target.isRemoved()
                || target.level() != server || age > MAX_LIFE) {
            // Target lost or the glob too old: splat where it is.
            splat(server, position());
            return;
        }
        // t runs from 0 to 1 over the fixed flight. The end point is re-read from the target each
        // tick, so it follows a moving target while flight and arc stay fixed.
        double t = Math.min(1.0, (double) age / flight);
        // 4t(1 - t) is 0 at both ends and 1 at t = 0.5, so the glob peaks exactly arc blocks above
        // the straight line at mid-flight.
        Vec3 point = from.lerp(aimOf(target), t).add(0.0, arc * 4.0 * t * (1.0 - t), 0.0);
        // Anything solid before the target stops the glob there.
        Vec3 here = this.position();
        BlockHitResult hit = server.clip(new ClipContext(here, point, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, this));
        // A block hit on the final step, t = 1, is ignored and the glob lands.
        if (hit.getType() != HitResult.Type.MISS && t < 1.0) {
            this.setPos(hit.getLocation());
            // Tell the warden it missed.
            if (this.getOwner() instanceof CoreGuardianEntity owner) {
                owner.warden().missed(server, target);
            }
            splat(server, hit.getLocation());
            return;
        }
        this.setDeltaMovement(point.subtract(here));
        this.setPos(point);
        // Slime trail every other tick.
        if (age % 2 == 0) {
            server.sendParticles(ParticleTypes.ITEM_SLIME, point.x, point.y, point.z,
                1, 0.02, 0.02, 0.02, 0);
        }
        if (t >= 1.0) {
            // Owner may be gone, and then landed() gets null.
            CoreGuardianEntity owner = this.getOwner() instanceof CoreGuardianEntity g ? g : null;
            GuardianWarden.landed(server, owner, target, amount, tree, relight, corePos);
            this.discard();
        }
    }

    /** Burst into slime particles with a squish, then discard. */
    private void splat(ServerLevel server, Vec3 at) {
        server.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, getItem()),
            at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.05);
        this.playSound(SoundEvents.SLIME_SQUISH_SMALL, 0.6f, 1.2f);
        this.discard();
    }

    /** Stop the glob dead at a spot for the showcase. */
    public void holdForShowcase(Vec3 at) {
        this.held = true;
        this.setPos(at);
        this.setDeltaMovement(Vec3.ZERO);
    }

    /** Only the showcase hold is saved; a glob in flight has no start after loading and splats. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (held) tag.putBoolean("Showcase", true);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        held = tag.getBoolean("Showcase");
    }

    @Override
    public ItemStack getItem() {
        // Created once and reused for both the item look and the splat particles.
        if (look == null) {
            look = new ItemStack(Items.SLIME_BALL);
        }
        return look;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
