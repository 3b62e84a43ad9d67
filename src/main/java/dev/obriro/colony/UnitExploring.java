package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The slice of a unit given over to walking into an unclaimed chunk reserved by the core
 * ({@link CoreBlockEntity#beginExploration}).
 *
 * <p>The unit walks to a spot inside the chunk; once it stands in the chunk it stops and sniffs around for a while
 * before the core is told the exploration is finished.  The reservation is renewed with the core every tick
 * ({@link CoreBlockEntity#renewExploration}), and a walk that takes too long hands the chunk back with a cooldown.
 */
public final class UnitExploring {

    /** Never walk exactly to the edge of the chunk. */
    private static final int EDGE_MARGIN = 3;
    /** How long a unit settles and sniffs in a chunk it has walked into. */
    private static final int SWEEP_TICKS = 100;
    /** Base time a walk may take before the unit gives the target up (~30 s). */
    private static final long DISCOVERY_STUCK_TICKS = 600;
    /** Extra time granted per block of straight-line distance between the unit and the spot. */
    private static final long DISCOVERY_TICKS_PER_BLOCK = 20;

    private ChunkPos chunk;
    private BlockPos spot;
    /** The time the walk into {@link #chunk} was granted ({@link #start}) — the timeout counts from this. */
    private long started;
    private int sniffTicks;

    public ChunkPos chunk() {
        return chunk;
    }

    /** Sniffing ticks spent in the chunk so far. */
    public int sniffTicks() {
        return sniffTicks;
    }

    public boolean active() {
        return chunk != null;
    }

    /** Reserves {@code unit} for a chunk; {@code false} when already exploring, the core grants no chunk, or the first tick ends it. */
    public boolean start(CoreBlockEntity core, ServerLevel level, Mob unit) {
        if (chunk != null) {
            return false;
        }
        ChunkPos picked = core.beginExploration(unit);
        if (picked == null) {
            return false;
        }
        chunk = picked;
        sniffTicks = 0;
        started = level.getGameTime();
        // Head for where the unit already is, clamped into the chunk.
        int sx = Math.max(picked.getMinBlockX() + EDGE_MARGIN, Math.min(picked.getMaxBlockX() - EDGE_MARGIN, unit.getBlockX()));
        int sz = Math.max(picked.getMinBlockZ() + EDGE_MARGIN, Math.min(picked.getMaxBlockZ() - EDGE_MARGIN, unit.getBlockZ()));
        // The spot stands on the top motion-blocking surface, ignoring leaves, so it is not set on
        // a tree canopy.
        spot = new BlockPos(sx, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz), sz);
        // The first tick runs at once, so a reservation that is refused or unloaded right away is
        // handed back before start returns false.
        return tick(core, level, unit);
    }

    /** @return {@code true} while the exploration goes on; {@code false} once it is finished or given up. */
    public boolean tick(CoreBlockEntity core, ServerLevel level, Mob unit) {
        if (chunk == null) {
            return false;
        }
        ChunkPos target = chunk;
        long now = level.getGameTime();
        // The reservation is re-checked every tick.
        if (!core.renewExploration(unit, target) || !level.isPositionEntityTicking(spot)) {
            UnitMind.failed(unit, "Stopped exploring chunk [" + target.x + ", " + target.z + "]: the need was met or the chunk is not loaded");
            core.abandonExploration(unit, target, false);
            stop();
            return false;
        }
        if (new ChunkPos(unit.blockPosition()).equals(target) && unit.onGround()) {
            // Standing in the chunk: stop and sniff around.
            unit.getNavigation().stop();
            UnitMind.think(unit, "Exploring chunk [" + target.x + ", " + target.z + "]: sniffing around", unit.blockPosition());
            // Fires on sniff ticks 0, 20, 40 and so on, so the first look comes on the first tick
            // in the chunk.
            if (sniffTicks % 20 == 0) {
                // Look at a random nearby point once a second.
                unit.getLookControl().setLookAt(unit.getX() + unit.getRandom().nextInt(9) - 4.0,
                        unit.getEyeY() - 1.0,
                        unit.getZ() + unit.getRandom().nextInt(9) - 4.0);
            }
            // Sniff ticks carry over if the unit steps out and back in. The core is told on the
            // SWEEP_TICKS-th tick spent standing in the chunk.
            if (++sniffTicks < SWEEP_TICKS) {
                return true;
            }
            core.finishExploration(unit, target);
            stop();
            return false;
        }
        // The limit is measured from the unit's current position each tick, so it shrinks as the
        // unit closes in. A unit 40 blocks from the spot gets 600 + 40 * 20 = 1400 ticks counted
        // from started.
        if (now - started > DISCOVERY_STUCK_TICKS + (long) Math.sqrt(spot.distSqr(unit.blockPosition())) * DISCOVERY_TICKS_PER_BLOCK) {
            // The walk took too long: hand the chunk back with a cooldown so it is not picked again right away.
            UnitMind.failed(unit, "Could not walk into chunk [" + target.x + ", " + target.z + "]; it is skipped for 2 minutes");
            core.abandonExploration(unit, target, true);
            stop();
            return false;
        }
        UnitMind.think(unit, "Exploring: walking into unclaimed chunk [" + target.x + ", " + target.z + "]", spot);
        CoreMovement.moveToWorkPosition(unit, spot);
        return true;
    }

    /**
     * Giving up from outside hands the chunk back without a cooldown.
     */
    public void abandon(CoreBlockEntity core, Mob unit) {
        if (chunk != null) {
            core.abandonExploration(unit, chunk, false);
        }
        stop();
    }

    /**
     * stop does not tell the core anything, so callers hand the reservation back first. started is
     * left as is; start sets it again.
     */
    public void stop() {
        chunk = null;
        spot = null;
        sniffTicks = 0;
    }
}
