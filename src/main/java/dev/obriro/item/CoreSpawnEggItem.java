package dev.obriro.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A spawn egg with its own two-tone tint colours and a custom spawn
 * callback. {@code useOn} does the whole spawn through the {@link Spawner}.
 */
public final class CoreSpawnEggItem extends Item
{
	@FunctionalInterface
	public interface Spawner
	{
		/** Spawns the egg's creature at the chosen spot.
		 *  Returns false when the spawn failed. */
		boolean spawn(ServerLevel level, BlockPos at, Direction facing,
			@Nullable Player player);
	}

	/**
	 * Every constructed egg is added here, including one built twice.
	 */
	private static final List<CoreSpawnEggItem> ALL = new ArrayList<>();

	private final int body;
	private final int spots;
	private final Spawner spawner;

	public CoreSpawnEggItem(int body, int spots, Spawner spawner,
		Properties properties)
	{
		super(properties);
		this.body = body;
		this.spots = spots;
		this.spawner = spawner;
		ALL.add(this);
	}

	/** Every egg created so far, as an immutable copy. */
	public static List<CoreSpawnEggItem> all()
	{
		return List.copyOf(ALL);
	}

	/** Layer 0 is the body, any other layer the spots. */
	public int color(int tintIndex)
	{
		// Any layer other than 0, including unexpected indices, takes the spots colour.
		return tintIndex == 0 ? body : spots;
	}

	@Override
	public InteractionResult useOn(UseOnContext context)
	{
		// The client only reports success without spawning. The server does the spawn.
		if (!(context.getLevel() instanceof ServerLevel level))
			return InteractionResult.SUCCESS;

		BlockPos clicked = context.getClickedPos();
		BlockState block = level.getBlockState(clicked);
		/* Solid blocks: the creature goes beside them, not in them. */
		BlockPos at = block.getCollisionShape(level, clicked).isEmpty()
			? clicked : clicked.relative(context.getClickedFace());

		Player player = context.getPlayer();
		// A failed spawn returns FAIL, and the egg is kept.
		if (!spawner.spawn(level, at, context.getHorizontalDirection(),
			player))
			return InteractionResult.FAIL;

		// With no player, the egg is always used up. Only instabuild (creative) keeps it.
		if (player == null || !player.getAbilities().instabuild)
			context.getItemInHand().shrink(1);

		level.gameEvent(player, GameEvent.ENTITY_PLACE, at);
		return InteractionResult.CONSUME;
	}
}
