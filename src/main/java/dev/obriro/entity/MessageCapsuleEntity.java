package dev.obriro.entity;

import dev.obriro.colony.MessageCapsule;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A message capsule on its way down.
 *
 * <p>The server owns the truth of the throw: the ground to strike, where the start sits,
 * the heading and the streak come from a {@link MessageCapsule.Spot}, after which the flight
 * is a deterministic ease along that line. The client re-derives the same curve from the
 * synced target, start offset and age - no motion crosses the wire, which also keeps the
 * path intact while the server holds the capsule in front of a non-ticking section.
 */
public final class MessageCapsuleEntity extends Entity {

    /** Flight length in ticks. */
    public static final int FLIGHT_TICKS = 60;
    /** Spawn height above the ground strike point: a steep, short drop. */
    public static final int START_UP = 48;
    /** Horizontal distance from the strike point back to the spawn point. */
    public static final int START_BACK = 18;

    /** Safety release: a capsule held before a non-ticking section still lands within half a minute. */
    private static final int MAX_HOLD_TICKS = 600;

    private static final EntityDataAccessor<BlockPos> DATA_TARGET =
            SynchedEntityData.defineId(MessageCapsuleEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3f> DATA_START_OFFSET =
            SynchedEntityData.defineId(MessageCapsuleEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> DATA_AGE =
            SynchedEntityData.defineId(MessageCapsuleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_FROZEN =
            SynchedEntityData.defineId(MessageCapsuleEntity.class, EntityDataSerializers.BOOLEAN);

    // Server-side truth of the throw (re-derivable from the saved/synced fields below).
    @Nullable private BlockPos target;
    @Nullable private Vec3 start;
    private Direction heading = Direction.NORTH;
    private int streak = 2;

    // Flight clock of the server-side progression.
    private int age;
    private int holdTicks;
    private boolean frozen;
    private boolean sounded;

    // Client: the flight age actually flown, kept close to the server's clock.
    private int clientAge = -1;

    public MessageCapsuleEntity(EntityType<? extends MessageCapsuleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns a capsule at the start of its flight. */
    public static MessageCapsuleEntity launch(ServerLevel level, MessageCapsule.Spot spot) {
        // Physics and gravity are off, so the position comes only from pathPoint and the explicit
        // setPos calls.
        MessageCapsuleEntity capsule = new MessageCapsuleEntity(ModEntities.MESSAGE_CAPSULE_FALL, level);
        capsule.setUp(spot, 0);
        level.addFreshEntity(capsule);
        return capsule;
    }

    /** Spawns a capsule held in place at the given flight age; it never lands. */
    public static MessageCapsuleEntity frozen(ServerLevel level, MessageCapsule.Spot spot, int age) {
        MessageCapsuleEntity capsule = new MessageCapsuleEntity(ModEntities.MESSAGE_CAPSULE_FALL, level);
        // Clamped to one tick short of the end, so a held capsule sits on its path and never on
        // the strike point itself.
        capsule.setUp(spot, Mth.clamp(age, 0, FLIGHT_TICKS - 1));
        capsule.frozen = true;
        capsule.sounded = true; // a held capsule does not hiss
        // The client has no frozen field; it sees this only through the synced flag.
        capsule.entityData.set(DATA_FROZEN, true);
        level.addFreshEntity(capsule);
        return capsule;
    }

    private void setUp(MessageCapsule.Spot spot, int age) {
        // The strike point is the block above the ground; land() crashes at target.below(), which
        // is the ground again.
        this.target = spot.ground().above();
        this.start = spot.start();
        this.heading = spot.heading();
        this.streak = spot.streak();
        this.age = age;
        Vec3 at = pathPoint(start, target, age);
        this.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        sync();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TARGET, BlockPos.ZERO);
        builder.define(DATA_START_OFFSET, new Vector3f());
        builder.define(DATA_AGE, 0);
        builder.define(DATA_FROZEN, false);
    }

    private void sync() {
        if (target == null || start == null) {
            return;
        }
        // The start is sent relative to the strike point's bottom centre, and the client adds it
        // back to rebuild the same start.
        Vec3 offset = start.subtract(Vec3.atBottomCenterOf(target));
        entityData.set(DATA_TARGET, target);
        entityData.set(DATA_START_OFFSET, new Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
        entityData.set(DATA_AGE, age);
    }

    /**
     * Where the capsule sits at {@code age}: an accelerating fall ending exactly on the
     * strike point. Shared math on both sides, so client and server positions agree.
     */
    public static Vec3 pathPoint(Vec3 start, BlockPos target, int age) {
        // The ease is t*(0.6+0.4t), which runs from 0 to exactly 1. For example, age 30 gives
        // t=0.5 and 0.5*0.8 = 0.4, so the capsule is 40% of the way down. Speed grows from 0.6 to
        // 1.4 times the average.
        double t = Mth.clamp(age / (double) FLIGHT_TICKS, 0.0, 1.0);
        return start.lerp(Vec3.atBottomCenterOf(target), t * (0.6 + 0.4 * t));
    }

    /** This side's flight clock. */
    public int flightAge() {
        return age;
    }

    /** The ground strike point, once the throw exists (null on a client). */
    @Nullable
    public BlockPos target() {
        return target;
    }

    /** Whether the capsule is held in place. */
    public boolean isFrozen() {
        // The server has the field; a client has only the synced flag.
        return frozen || entityData.get(DATA_FROZEN);
    }

    @Override
    public void tick() {
        this.baseTick();
        // baseTick can remove the entity, for example below the world, and nothing may move a
        // removed capsule.
        if (isRemoved()) {
            return;
        }
        if (!(level() instanceof ServerLevel server)) {
            flyOnClient();
            return;
        }
        if (target == null || start == null) {
            discard(); // nothing to fly: a malformed save is not worth a ghost
            return;
        }
        if (frozen) {
            return; // held in place; the position set at spawn stands, server and client
        }
        // Checked before stepping, so a capsule loaded at or past the end lands at once.
        if (age >= FLIGHT_TICKS) {
            land(server);
            return;
        }
        Vec3 next = pathPoint(start, target, age + 1);
        // The point is checked before moving there. The capsule stays put until that section
        // ticks.
        if (!server.isPositionEntityTicking(BlockPos.containing(next))) {
            // A non-ticking section stands between: hold here, and give up after half a minute
            // rather than float forever.
            setDeltaMovement(Vec3.ZERO);
            // At 20 ticks a second, 600 held ticks is half a minute. The count resets on any tick
            // the capsule moves.
            if (++holdTicks >= MAX_HOLD_TICKS) {
                land(server);
            }
            return;
        }
        holdTicks = 0;
        if (!sounded) {
            sounded = true;
            server.playSound(null, this, ModSounds.MESSAGE_CAPSULE_FALLING, SoundSource.BLOCKS, 1.0f, 1.0f);
        }
        // The delta records the step just flown, and hasImpulse flags that motion as changed.
        setDeltaMovement(next.subtract(position()));
        this.hasImpulse = true;
        setPos(next.x, next.y, next.z);
        age++;
        entityData.set(DATA_AGE, age);
        // Landing happens in the same tick as the last step, so the capsule never spends a tick
        // resting on the strike point.
        if (age >= FLIGHT_TICKS) {
            land(server);
        }
    }

    /** Crashes into the ground below the strike point and removes the capsule. */
    private void land(ServerLevel level) {
        if (target != null) {
            MessageCapsule.crash(level, target.below(), heading, streak, level.getRandom());
        }
        discard();
    }

    /**
     * Client-side flight: the flown age is nudged toward the server's synced age - one tick
     * per tick normally, two when lagging behind, and a hard resync when far off.
     */
    private void flyOnClient() {
        Vector3f offset = entityData.get(DATA_START_OFFSET);
        Vec3 was = position();
        // The default offset is zero. Anything within one block counts as no synced path yet, and
        // the capsule is left where it is.
        if (offset.lengthSquared() > 1.0f) {
            int heard = entityData.get(DATA_AGE);
            // If behind is 6 or more, or this is the first tick, the client jumps to the server
            // age. From 2 to 5 it steps two ticks, and from -1 to 1 it steps one. At -2 or less it
            // waits. For example, server 10 and client 7 gives behind 3, so the client moves to 9.
            int behind = heard - clientAge;
            if (clientAge < 0 || behind >= 6) {
                clientAge = heard; // first word, or fell far behind: resync
            } else if (behind >= 2) {
                clientAge += 2;    // catch up fast
            } else if (behind > -2) {
                clientAge += 1;    // the normal one-tick-a-tick flight
            }
            if (isFrozen()) {
                clientAge = heard; // held capsules follow the server exactly
            }
            // pathPoint clamps on its own; this keeps clientAge itself from growing past the
            // flight.
            clientAge = Math.min(clientAge, FLIGHT_TICKS);
            BlockPos aim = entityData.get(DATA_TARGET);
            Vec3 at = pathPoint(Vec3.atBottomCenterOf(aim).add(offset.x, offset.y, offset.z), aim, clientAge);
            setPos(at.x, at.y, at.z);
        }
        trail(was, offset);
    }

    /**
     * The flaming tail: smoke, flames, the odd lava drop and sparks. A held capsule spreads
     * its smoke further back along the path it came from.
     */
    private void trail(Vec3 was, Vector3f offset) {
        Level level = level();
        RandomSource random = level.random;
        Vec3 now = position().add(0.0, getBbHeight() * 0.5, 0.0);
        // The offset points from the strike point back toward the start, so this is the direction
        // the capsule came from. Without a path it falls back to straight up.
        Vec3 back = offset.lengthSquared() > 1.0f
                ? new Vec3(offset.x, offset.y, offset.z).normalize()
                : new Vec3(0.0, 1.0, 0.0);
        boolean held = isFrozen();
        // A held capsule strings its smoke out behind it; a moving one fills the step it just flew.
        int puffs = held ? 5 : 4;
        for (int i = 0; i < puffs; i++) {
            Vec3 at = held
                    ? now.add(back.scale(0.6 + random.nextDouble() * 7.0))
                    : was.add(0.0, getBbHeight() * 0.5, 0.0).lerp(now, random.nextDouble());
            double spread = held ? 0.15 + at.distanceTo(now) * 0.06 : 0.2;
            ParticleOptions smoke = random.nextInt(3) == 0 ? ParticleTypes.SMOKE : ParticleTypes.LARGE_SMOKE;
            level.addAlwaysVisibleParticle(smoke, true,
                    at.x + (random.nextDouble() - 0.5) * spread,
                    at.y + (random.nextDouble() - 0.5) * spread,
                    at.z + (random.nextDouble() - 0.5) * spread,
                    0.0, 0.02, 0.0);
        }
        for (int i = 0; i < 3; i++) {
            double along = 0.4 + random.nextDouble() * (held ? 2.5 : 1.2);
            level.addAlwaysVisibleParticle(i == 0 ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME, true,
                    now.x + back.x * along + (random.nextDouble() - 0.5) * 0.3,
                    now.y + back.y * along + (random.nextDouble() - 0.5) * 0.3,
                    now.z + back.z * along + (random.nextDouble() - 0.5) * 0.3,
                    back.x * 0.02, back.y * 0.02, back.z * 0.02);
        }
        if (random.nextInt(held ? 6 : 4) == 0) {
            level.addAlwaysVisibleParticle(ParticleTypes.LAVA, true, now.x, now.y, now.z, 0.0, 0.0, 0.0);
        }
        if (random.nextInt(2) == 0) {
            level.addAlwaysVisibleParticle(ParticleTypes.ELECTRIC_SPARK, true,
                    now.x + (random.nextDouble() - 0.5) * 0.6,
                    now.y + (random.nextDouble() - 0.5) * 0.6,
                    now.z + (random.nextDouble() - 0.5) * 0.6,
                    back.x * 0.15, back.y * 0.15, back.z * 0.15);
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // The client's path is derived, not streamed: forwarded positions would fight it.
        // Without a synced path, fall back to plain interpolation.
        if (level().isClientSide && entityData.get(DATA_START_OFFSET).lengthSquared() > 1.0f) {
            this.setRot(yRot, xRot);
            return;
        }
        super.lerpTo(x, y, z, yRot, xRot, steps);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The capsule renders out to 160 blocks.
        return distance < 160.0 * 160.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        this.start = tag.contains("StartX")
                ? new Vec3(tag.getDouble("StartX"), tag.getDouble("StartY"), tag.getDouble("StartZ"))
                : null;
        Direction read = Direction.byName(tag.getString("Heading"));
        // Only a horizontal heading is kept. A missing or vertical name becomes NORTH.
        this.heading = read != null && read.getAxis().isHorizontal() ? read : Direction.NORTH;
        // A missing Streak reads as 0 and is clamped up to 1.
        this.streak = Mth.clamp(tag.getInt("Streak"), 1, 4);
        this.age = tag.getInt("Age");
        this.frozen = tag.getBoolean("Frozen");
        entityData.set(DATA_FROZEN, frozen);
        // With no Target or Start, sync() does nothing and the next server tick discards the
        // capsule.
        sync();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (target != null) {
            tag.put("Target", NbtUtils.writeBlockPos(target));
        }
        if (start != null) {
            tag.putDouble("StartX", start.x);
            tag.putDouble("StartY", start.y);
            tag.putDouble("StartZ", start.z);
        }
        tag.putString("Heading", heading.getName());
        tag.putInt("Streak", streak);
        tag.putInt("Age", age);
        // Frozen is written only when true; when it is absent it reads back as false.
        if (frozen) {
            tag.putBoolean("Frozen", true);
        }
    }
}
