package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The bedroom's shifts. The core's Workers are ordered by UUID; each pair of neighbours in that order shares one bed,
 * the even one sleeping in the first half of the day cycle and the odd one in the second half. The order is not saved
 * but recomputed from the Workers around the core every few seconds.
 */
public final class ColonyBedroom {

	/** One shift in bed, in game ticks. */
	public static final long BED_TICKS = 12000L;

	private static final long DAY = 24000L;

	private static final long NIGHT_STARTS = 12000L;

	/** How often the order is recomputed from the Workers around the core. */
	private static final long RESPLIT_TICKS = 200L;

	/** Each Worker's place in the last computed order: the bed is place / 2, the half is place % 2. */
	private final Map<UUID, Integer> order = new HashMap<>();
	private long splitTick = Long.MIN_VALUE;

	public ColonyBedroom() {
	}

	/** Whether the day time falls into the given half's shift in bed. */
	public static boolean inBed(long dayTime, boolean nightHalf) {
		// floorMod keeps negative day time within 0..23999. For example, 30000 becomes 6000, which
		// is in bed for the day half and, at 6000 - 12000 = -6000, out of bed for the night half.
		long time = Math.floorMod(dayTime, DAY) - (nightHalf ? NIGHT_STARTS : 0L);
		return time >= 0L && time < BED_TICKS;
	}

	/** "day" or "night", or null while the Worker has no bed. */
	@Nullable
	public String half(CoreBlockEntity core, CoreWorkerEntity worker) {
		Integer at = place(core, worker);
		return at == null ? null : at % 2 == 0 ? "day" : "night";
	}

	/** The Worker's bed while it is its half's turn and the bed stands, otherwise null. */
	@Nullable
	public BlockPos bedFor(CoreBlockEntity core, CoreWorkerEntity worker) {
		if (!(core.getLevel() instanceof ServerLevel level)) {
			return null;
		}
		Integer at = place(core, worker);
		if (at == null || !inBed(level.getDayTime(), at % 2 == 1)) {
			return null;
		}
		ColonyRoomProject bedroom = core.room(ColonyRoomType.BEDROOM);
		// place keeps at / 2 within 0..6. For example, place 5 is bed 2 in the night half.
		BlockPos foot = ColonyStructurePlanner.bedroomBeds(bedroom.center()).get(at / 2);
		// The BEDS tag check also guarantees the OCCUPIED property that goToBed reads.
		return level.hasChunkAt(foot) && level.getBlockState(foot).is(BlockTags.BEDS) ? foot : null;
	}

	/** The Worker's place in the order, or null without a standing bedroom or beyond the seven beds. */
	@Nullable
	private Integer place(CoreBlockEntity core, CoreWorkerEntity worker) {
		if (!(core.getLevel() instanceof ServerLevel level)
				|| !CoreBlockEntity.roomStands(core.room(ColonyRoomType.BEDROOM))) {
			return null;
		}
		long now = level.getGameTime();
		// The sentinel is checked first because now - Long.MIN_VALUE would overflow. A game time
		// that went backwards also forces a recompute.
		if (splitTick == Long.MIN_VALUE || now - splitTick >= RESPLIT_TICKS || now < splitTick) {
			split(core, level, now);
		}
		Integer at = order.get(worker.getUUID());
		// Only places 0..13 map to a bed (at / 2 below 7). For example, the fifteenth Worker, at
		// place 14, gets no bed.
		return at == null || at / 2 >= 7 ? null : at;
	}

	private void split(CoreBlockEntity core, ServerLevel level, long now) {
		splitTick = now;
		order.clear();
		// Only living Workers owned by this core and within 96 blocks count, so one outside that
		// box loses its place at the next recompute.
		List<CoreWorkerEntity> workers = new ArrayList<>(level.getEntitiesOfClass(CoreWorkerEntity.class,
				new AABB(core.getBlockPos()).inflate(96), worker -> worker.isAlive() && core.ownsUnit(worker)));
		// Sorting by UUID makes the order independent of entity lookup order. One Worker joining
		// or leaving still shifts every later place.
		workers.sort(Comparator.comparing(Entity::getUUID));
		for (int index = 0; index < workers.size(); index++) {
			order.put(workers.get(index).getUUID(), index);
		}
	}

	/** How many Workers sleep now, out of how many are in the last computed order. */
	public String status(CoreBlockEntity core) {
		if (core.getLevel() instanceof ServerLevel level) {
			int asleep = 0;
			for (UUID id : order.keySet()) {
				// A Worker that is not loaded counts in the total but never as asleep.
				if (level.getEntity(id) instanceof CoreWorkerEntity worker && worker.isSleeping()) {
					asleep++;
				}
			}
			return asleep + " of " + order.size() + " Workers asleep";
		}
		return "";
	}
}
