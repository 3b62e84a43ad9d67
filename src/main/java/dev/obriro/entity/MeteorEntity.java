package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The arriving Core meteor. */
public class MeteorEntity extends Entity {

    /**
     * Where a called-down Core ends up: its spot, the falling meteor (null when the Core was placed
     * at once) and whether it crashes down through blocks.
     */
    public record Landing(BlockPos spot, @Nullable MeteorEntity meteor, boolean crashesThrough) {
    }

    /** How high above its spot a meteor starts. */
    private static final int FALL_HEIGHT = 64;

    /** Below this much room under the build limit no meteor falls: the Core is placed at once. */
    private static final int MIN_FALL = 8;

    /** The deepest cover a meteor crashes through; deeper cover stops it on its first block. */
    private static final int CRASH_DEPTH = 8;

    /** Blocks fallen per tick. */
    private static final double SPEED = 1.5;

    /** The spot the Core lands on. */
    private BlockPos target = BlockPos.ZERO;

    /** Whether it breaks the blocks in its way down to the spot. */
    private boolean crashesThrough;

    /** Who called it down; told where it landed. Null for the console. */
    @Nullable
    private UUID reporter;

    public MeteorEntity(EntityType<? extends MeteorEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    /** Whether a landed Core could sit in this block: air or a replaceable block without fluid. */
    public static boolean canRestIn(BlockState state) {
        return state.isAir() || state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /** Plans and starts a meteor toward the placement, or places the Core at once. */
    public static Landing callDown(ServerLevel level, BlockPos placement) {
        // The Core rests on the ground under the placement.
        BlockPos spot = placement;
        while (spot.getY() > level.getMinBuildHeight() && canRestIn(level.getBlockState(spot.below()))) {
            spot = spot.below();
        }
        // The highest block over the spot is the first one a falling meteor meets.
        BlockPos roof = null;
        for (int y = level.getMaxBuildHeight() - 1; y > spot.getY(); y--) {
            BlockPos cell = new BlockPos(spot.getX(), y, spot.getZ());
            if (!canRestIn(level.getBlockState(cell))) {
                roof = cell;
                break;
            }
        }
        boolean crash = false;
        if (roof != null) {
            // Shallow, breakable cover is crashed through; anything else stops the meteor on top.
            crash = roof.getY() - spot.getY() <= CRASH_DEPTH && breakableColumn(level, spot, roof);
            if (!crash) {
                spot = roof.above();
            }
        }
        int top = Math.min(spot.getY() + FALL_HEIGHT, level.getMaxBuildHeight() - 2);
        if (top - spot.getY() < MIN_FALL) {
            placeCore(level, spot, false);
            return new Landing(spot, null, false);
        }
        MeteorEntity meteor = ModEntities.METEOR.create(level);
        if (meteor == null) {
            placeCore(level, spot, false);
            return new Landing(spot, null, false);
        }
        meteor.target = spot.immutable();
        meteor.crashesThrough = crash;
        meteor.moveTo(spot.getX() + 0.5, top, spot.getZ() + 0.5, 0.0F, 0.0F);
        meteor.setDeltaMovement(0.0, -SPEED, 0.0);
        level.addFreshEntity(meteor);
        return new Landing(spot, meteor, crash);
    }

    /** Whether every block from the roof down to the spot may be broken by the falling rock. */
    private static boolean breakableColumn(ServerLevel level, BlockPos spot, BlockPos roof) {
        for (int y = spot.getY() + 1; y <= roof.getY(); y++) {
            BlockPos cell = new BlockPos(spot.getX(), y, spot.getZ());
            BlockState state = level.getBlockState(cell);
            if (!canRestIn(state) && (state.hasBlockEntity() || state.getDestroySpeed(level, cell) < 0.0F)) {
                return false;
            }
        }
        return true;
    }

    /** Puts the Core block at the spot; a meteor landing marks it as a crash site. */
    private static void placeCore(ServerLevel level, BlockPos spot, boolean crashed) {
        level.setBlock(spot, ModBlocks.CORE.defaultBlockState(), 3);
        if (crashed && level.getBlockEntity(spot) instanceof CoreBlockEntity core) {
            core.markCrashSite();
        }
    }

    /** Remembers who called it down, to report the landing. */
    public void reportTo(@Nullable ServerPlayer player, BlockPos spot) {
        this.reporter = player == null ? null : player.getUUID();
        this.target = spot.immutable();
    }

    /** Whether two positions are within one block of each other. */
    public static boolean withinABlock(BlockPos a, BlockPos b) {
        return Math.abs(a.getX() - b.getX()) <= 1 && Math.abs(a.getY() - b.getY()) <= 1
                && Math.abs(a.getZ() - b.getZ()) <= 1;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        double floor = target.getY();
        double next = getY() - SPEED;
        if (crashesThrough) {
            // Breaks the blocks the rock passes through on its way down, never below the spot.
            BlockPos at = BlockPos.containing(getX(), Math.max(next, floor), getZ());
            for (BlockPos cell : BlockPos.betweenClosed(at.offset(-1, 0, -1), at.offset(1, 2, 1))) {
                BlockState state = level.getBlockState(cell);
                if (cell.getY() >= target.getY() && !state.isAir() && !state.hasBlockEntity()
                        && state.getDestroySpeed(level, cell) >= 0.0F) {
                    level.destroyBlock(cell.immutable(), false, this);
                }
            }
        }
        if (next <= floor) {
            land(level);
        } else {
            setPos(getX(), next, getZ());
        }
    }

    /** Impact: places the Core, tells the caller, awards the players who saw it and sends the capsule after it. */
    private void land(ServerLevel level) {
        setPos(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
        if (!canRestIn(level.getBlockState(target))) {
            level.destroyBlock(target, false, this);
        }
        placeCore(level, target, true);
        Vec3 impact = Vec3.atCenterOf(target);
        level.playSound(null, target, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4.0F, 0.7F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, impact.x, impact.y, impact.z, 40, 1.5, 1.0, 1.5, 0.05);
        level.sendParticles(ParticleTypes.FLAME, impact.x, impact.y, impact.z, 30, 1.0, 0.5, 1.0, 0.05);
        ColonyAdvancements.meteorFell(level, impact);
        // Something else fell with the Core: the escape vessel's message capsule follows it down.
        MessageCapsule.launchNear(level, target, level.getRandom());
        if (reporter != null && level.getPlayerByUUID(reporter) instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal("The meteor landed: a Core stands at " + target.toShortString()));
        }
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Nothing to sync: the client draws the rock from its position and motion alone.
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        target = BlockPos.of(tag.getLong("Target"));
        crashesThrough = tag.getBoolean("CrashesThrough");
        reporter = tag.hasUUID("Reporter") ? tag.getUUID("Reporter") : null;
        setDeltaMovement(0.0, -SPEED, 0.0);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putLong("Target", target.asLong());
        tag.putBoolean("CrashesThrough", crashesThrough);
        if (reporter != null) {
            tag.putUUID("Reporter", reporter);
        }
    }
}
