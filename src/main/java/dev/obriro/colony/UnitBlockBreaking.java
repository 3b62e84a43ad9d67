package dev.obriro.colony;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Block breaking for units. A unit faces its block, swings its claws, plays
 * the block's hit sound and shows the crack overlay while the break time runs.
 */
public final class UnitBlockBreaking {
    /**
     * Per-unit dig state: a swing cadence and cumulative progress per block, so
     * switching work mid-mine doesn't lose the progress on the block it left.
     * Entries expire after two seconds untouched; the crack shows only for the
     * block named in {@link #shown}.
     */
    private static final class Work {
        /** Per block: {@code [progress, touched, started, struck]} —
         * {@code struck} is -1 until the unit starts striking, then the time
         * it started. */
        final Map<BlockPos, long[]> progress = new HashMap<>();
        /** Last tick any dig was served. */
        long last = Long.MIN_VALUE;
        /** Last arm swing. */
        long lastSwing = Long.MIN_VALUE;
        /** Last hit sound. */
        long lastSound = Long.MIN_VALUE;
        /** The block cracking on screen right now. */
        BlockPos shown;
    }

    /**
     * Weak keys, so the state of a unit that is gone isn't kept alive.
     */
    private static final Map<Mob, Work> WORK = new WeakHashMap<>();
    /** How long untouched progress survives a pause. */
    private static final long GAP_TICKS = 40;
    /** Turn rate in degrees per tick. */
    private static final float TURN_SPEED = 30.0F;
    /** How long a unit may turn toward the block before it starts striking anyway. */
    private static final long TURN_TICKS = 20;
    /** How long after the last dig tick the crack overlay stays shown. */
    public static final long CRACK_TICKS = 10;

    private UnitBlockBreaking() {}

    /**
     * Ticks to break a block with claws of this tier; {@link Integer#MAX_VALUE}
     * when the block is unbreakable or the claws can't break it.
     */
    public static int ticksToBreak(Level level, BlockPos pos, BlockState state, ClawTier claws) {
        // A negative destroy speed marks an unbreakable block.
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0 || !claws.breaks(state)) return Integer.MAX_VALUE;
        // Blocks with zero hardness break on the first striking tick.
        if (hardness == 0) return 1;
        // Claw speed is floored at 1. With speed 1 and hardness 1.5, perTick = 1 / 1.5 / 30 ≈
        // 0.0222, which gives ceil(45) = 45 ticks.
        float perTick = Math.max(1.0F, claws.speed(state)) / hardness / 30.0F;
        return Math.max(1, (int) Math.ceil(1.0F / perTick));
    }

    /** Ticks to break with this unit's carried claws. */
    public static int ticksToBreak(Mob unit, BlockPos pos, BlockState state) {
        return ticksToBreak(unit.level(), pos, state, UnitTools.claws(unit));
    }

    /**
     * Drive one block's break for this tick. Returns true exactly on the tick
     * the block falls. Call every tick the unit stands committed to the block.
     */
    public static boolean ready(Mob unit, BlockPos pos) {
        return dig(unit, pos, null);
    }

    private static boolean dig(Mob unit, BlockPos pos, @Nullable ItemStack tool) {
        // Units without AI break instantly.
        if (unit.isNoAi()) return true;
        Level level = unit.level();
        long now = level.getGameTime();
        BlockState state = level.getBlockState(pos);
        Work work = WORK.computeIfAbsent(unit, unused -> new Work());
        // Expired entries are dropped before the lookup, so a block left untouched for more than
        // 40 ticks starts again from zero.
        work.progress.entrySet().removeIf(entry -> now - entry.getValue()[1] > GAP_TICKS);
        BlockPos key = pos.immutable();
        // A fresh block earns no progress on its first tick, because work.last may come from a
        // different block.
        boolean fresh = !work.progress.containsKey(key);
        // Layout is {progress, touched, started, struck}, with struck at -1 until striking begins.
        long[] done = work.progress.computeIfAbsent(key, unused -> new long[]{0L, now, now, -1L});
        // Stand still and look at the block while digging.
        unit.getNavigation().stop();
        unit.getMoveControl().setWantedPosition(unit.getX(), unit.getY(), unit.getZ(), 0.0);
        Vec3 middle = Vec3.atCenterOf(pos);
        unit.getLookControl().setLookAt(middle.x, middle.y, middle.z, TURN_SPEED, 90.0F);
        // Striking begins once the unit faces the block, or after TURN_TICKS
        // regardless.
        boolean striking = done[3] >= 0;
        if (!striking) {
            if (UnitContainerUse.facing(unit, middle) || now - done[2] >= TURN_TICKS) {
                // The tick on which striking begins earns no progress; progress starts on the next
                // tick.
                done[3] = now;
                striking = true;
            }
        } else if (!fresh && work.last != Long.MIN_VALUE && now > work.last) {
            // Time since the last dig tick counts as progress, capped at GAP_TICKS.
            done[0] += Math.min(now - work.last, GAP_TICKS);
        }
        // Mark the block and the dig as touched now.
        done[1] = now;
        // work.last is kept per unit, not per block, so a gap is counted only once even when the
        // unit switches blocks. A dig served every tick adds 1 per tick.
        work.last = now;
        UnitMind.worked(unit);
        if (tool != null && !tool.isEmpty()) UnitTools.carry(unit, tool);
        else UnitTools.show(unit);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // The crack on the block the unit left is cleared before the overlay moves to this one.
        if (work.shown != null && !work.shown.equals(pos)) level.destroyBlockProgress(unit.getId(), work.shown, -1);
        work.shown = pos.immutable();
        // Until striking starts, the unit only turns toward the block.
        if (!striking) {
            return false;
        }
        // Worked out every tick from the current block and claws (or tool), so a change of claws mid-dig
        // moves the threshold. Integer.MAX_VALUE is never reached.
        int needed = tool == null ? ticksToBreak(unit, pos, state) : ticksToBreak(level, pos, state, tool);
        if (done[0] >= needed) {
            level.destroyBlockProgress(unit.getId(), pos, -1);
            work.progress.remove(pos);
            work.shown = null;
            unit.swing(hand);
            return true;
        }
        // The arm swings every 5 ticks and the hit sound plays every 4.
        if (now - work.lastSwing >= 5) {
            unit.swing(hand);
            work.lastSwing = now;
        }
        if (now - work.lastSound >= 4L) {
            SoundType sound = state.getSoundType();
            level.playSound(null, pos, sound.getHitSound(),
                    SoundSource.NEUTRAL, (sound.getVolume() + 1) / 8.0F, sound.getPitch() * 0.5F);
            work.lastSound = now;
        }
        // Crack stage runs from 0 to 9: 30 of 45 ticks done gives 300 / 45 = 6.
        level.destroyBlockProgress(unit.getId(), pos, (int) Math.min(9L, done[0] * 10 / Math.max(1, needed)));
        return false;
    }

    /** Like {@link #ready(Mob, BlockPos)}, with the break time set by this tool instead of the claws. */
    public static boolean ready(Mob unit, BlockPos pos, ItemStack tool) {
        return dig(unit, pos, tool);
    }

    /**
     * Ticks to break a block with this tool (empty: bare hands); {@link Integer#MAX_VALUE} when the
     * block is unbreakable. A block that wants a right tool and does not get one breaks slower.
     */
    public static int ticksToBreak(Level level, BlockPos pos, BlockState state, ItemStack tool) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0) return Integer.MAX_VALUE;
        if (hardness == 0) return 1;
        float speed = tool.isEmpty() ? 1.0F : Math.max(1.0F, tool.getDestroySpeed(state));
        boolean right = !state.requiresCorrectToolForDrops() || (!tool.isEmpty() && tool.isCorrectToolForDrops(state));
        float perTick = speed / hardness / (right ? 30.0F : 100.0F);
        return Math.max(1, (int) Math.ceil(1.0F / perTick));
    }

    /**
     * Was this block dug by the unit within the last {@link #GAP_TICKS}?
     */
    public static boolean working(Mob unit, BlockPos pos) {
        Work work = WORK.get(unit);
        long[] done = work == null || pos == null ? null : work.progress.get(pos);
        long now = unit.level().getGameTime();
        // Stale entries are removed only inside ready(), so this checks the 40-tick window itself.
        return done != null && now - done[1] <= GAP_TICKS;
    }

    /**
     * Like {@link #working}, but only once the unit has started striking the block.
     */
    public static boolean striking(Mob unit, BlockPos pos) {
        Work work = WORK.get(unit);
        long[] done = work == null || pos == null ? null : work.progress.get(pos);
        long now = unit.level().getGameTime();
        return done != null && done[3] >= 0 && now - done[1] <= GAP_TICKS; // struck, and not lapsed
    }

    /**
     * Marks the dig as served now, so time spent paused isn't counted as
     * progress when {@code ready()} resumes.
     */
    public static void pause(Mob unit) {
        Work work = WORK.get(unit);
        // When called every tick of a pause, the next ready() adds only one tick of progress.
        if (work != null) work.last = unit.level().getGameTime();
    }

    /**
     * The block this unit dug this tick or the last, or null.
     */
    @Nullable
    public static BlockPos block(Mob unit) {
        Work work = WORK.get(unit);
        long now = unit.level().getGameTime();
        // Only a dig served this tick or the tick before counts.
        return work != null && now - work.last <= 1 ? work.shown : null;
    }

    /** The goal's natural end (and cancel): clear the crack, free the state. */
    public static void stop(Mob unit) {
        // All of the unit's block progress is dropped, so the next ready() starts every block from
        // zero.
        Work work = WORK.remove(unit);
        if (work != null && work.shown != null) {
            unit.level().destroyBlockProgress(unit.getId(), work.shown, -1);
        }
        UnitTools.hide(unit);
    }

    /**
     * Clears the crack overlay once the unit hasn't dug for {@link #CRACK_TICKS}.
     */
    public static void tick(Mob unit) {
        Work work = WORK.get(unit);
        // The overlay is cleared only after more than 10 ticks without a dig.
        if (work != null && work.shown != null && unit.level().getGameTime() - work.last > CRACK_TICKS) {
            unit.level().destroyBlockProgress(unit.getId(), work.shown, -1);
            work.shown = null;
            return;
        }
    }

    /**
     * The block currently showing this unit's crack overlay, or null.
     */
    @Nullable
    public static BlockPos cracked(Mob unit) {
        Work work = WORK.get(unit);
        return work == null ? null : work.shown;
    }
}
