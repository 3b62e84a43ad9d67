package dev.obriro.item;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyPing;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreHeartEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Core Detector - a compass that points at the nearest Core Tree and
 * reports the colony's condition.
 *
 * The direction comes from the item's lodestone tracker component, so the
 * vanilla compass rendering draws the needle. Using the item pings the
 * nearest Core; holding it shows a reading in the action bar, refreshed
 * every half second. The first time a detector reaches a player it hands
 * out the Core Tree written book.
 */
public class CoreDetectorItem extends Item
{
	/** Ticks between two readings for a held detector: 10 ticks = 0.5s. */
	public static final int READ_TICKS = 10;

	/** Pages in the Core Tree book lang sequence. */
	public static final int PAGES = 3;

	/** The Core Tree book lang keys - pages 1..PAGES. */
	public static final String PAGE_KEY
		= "book.core_colony.core_tree.page";
	public static final String TITLE_KEY
		= "book.core_colony.core_tree.title";
	public static final String AUTHOR_KEY
		= "book.core_colony.core_tree.author";

	/** Custom data flag: the Core Tree book has been given for this stack. */
	private static final String BOOK_GIVEN = "core_colony_book_given";

	public static final String PING_PREFIX = "[Core Detector] ";

	/** Separator between the reading and the phase line in the action bar. */
	public static final String LINE_BREAK = "\n";

	/** Phase line key prefix, completed by the phase number, and the key
	 *  shown once the awakening feed goal has been reached. */
	public static final String PHASE_LINE_KEY
		= "detector.core_colony.phase.";
	public static final String FED_KEY
		= "detector.core_colony.phase.3.fed";

	public CoreDetectorItem(Properties properties)
	{
		super(properties);
	}

	/** Server side only: hands out the book, then refreshes the reading for
	 *  a detector held in either hand. */
	@Override
	public void inventoryTick(ItemStack stack, Level level, Entity entity,
		int slot, boolean carried)
	{
		// inventoryTick runs on both sides and for any holder. Only a player on the server gets
		// the book and readings.
		if (!(level instanceof ServerLevel server)
			|| !(entity instanceof ServerPlayer player))
			return;

		/* Any detector in the inventory gives the book once, if enabled. */
		giveBookOnce(player, stack);

		/* Spread players over the interval by their entity id. */
		if ((server.getGameTime() + player.getId()) % READ_TICKS != 0)
			return;
		// This is an identity check, so it passes only for this exact stack sitting in a hand. A
		// detector stored elsewhere in the inventory never writes a reading. Reaching here also
		// needed (game time + entity id) to be a multiple of READ_TICKS: with id 7, that is game
		// times 3, 13, 23 and so on.
		if (player.getMainHandItem() != stack
			&& player.getOffhandItem() != stack)
			return;

		read(player, stack);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player,
		InteractionHand hand)
	{
		ItemStack held = player.getItemInHand(hand);

		if (level instanceof ServerLevel server
			&& player instanceof ServerPlayer serverPlayer)
		{
			ColonyPing.ping(serverPlayer, PING_PREFIX,
				sensed(server, player.blockPosition()),
				ColonyConfig.get(ColonyConfig.DETECTOR_RANGE));
		}

		// The held stack comes back unchanged, so using the detector never uses it up.
		return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
	}

	/**
	 * Whether the player holds a Core Detector in either hand.
	 */
	public static boolean holding(Player player)
	{
		// This tests the item type, not a particular stack.
		return player.getMainHandItem().getItem() instanceof CoreDetectorItem
			|| player.getOffhandItem().getItem() instanceof CoreDetectorItem;
	}

	/** A crafted detector gives the book just like a found one. */
	@Override
	public void onCraftedBy(ItemStack stack, Level level, Player player)
	{
		super.onCraftedBy(stack, level, player);
		// Crafting can also be reported on the client. Only the server marks the stack and gives
		// the book.
		if (!level.isClientSide && player instanceof ServerPlayer server)
			giveBookOnce(server, stack);
	}

	/**
	 * Tooltip: an italic purple subtitle, the shared colony tooltip lines,
	 * then the description and usage lines in grey.
	 */
	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context,
		List<Component> tooltip, TooltipFlag flag)
	{
		tooltip.add(Component
			.translatable("item.core_colony.core_detector.subtitle")
			.withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
		ColonyTooltips.add(stack, tooltip);
		tooltip.add(Component
			.translatable("item.core_colony.core_detector.tooltip")
			.withStyle(ChatFormatting.GRAY));
		tooltip.add(Component
			.translatable("item.core_colony.core_detector.tooltip_use")
			.withStyle(ChatFormatting.GRAY));
	}

	/**
	 * The nearest Core to {@code from}. With a positive detector range the
	 * index of loaded Cores is searched within that range; otherwise the
	 * nearest Core in the dimension is looked up.
	 */
	public static Optional<CoreBlockEntity> sensed(ServerLevel level,
		BlockPos from)
	{
		int range = ColonyConfig.get(ColonyConfig.DETECTOR_RANGE);
		// A range of 0 or below means no limit, so the whole dimension is searched. use() passes
		// the same configured range to the ping.
		return range > 0 ? LoadedCoreIndex.nearest(level, from, range)
			: ColonyPing.nearest(level, from);
	}

	/**
	 * The full read: needle, then the action-bar reading, with a second line
	 * for the current phase when there is one (see {@link #phaseLine}).
	 */
	public static void read(ServerPlayer player, ItemStack stack)
	{
		ServerLevel level = player.serverLevel();
		CoreBlockEntity core = sensed(level, player.blockPosition())
			.orElse(null);

		/* The needle points at the Core block itself; no Core clears it. */
		LodestoneTracker needle = core == null ? null
			: new LodestoneTracker(Optional.of(GlobalPos.of(
				level.dimension(), core.getBlockPos().immutable())), false);

		// The tracker is built with tracked = false, so vanilla won't drop the target for lack of
		// a lodestone there. The stack is only written when the needle actually changes.
		if (!Objects.equals(stack.get(DataComponents.LODESTONE_TRACKER),
			needle))
		{
			if (needle == null)
				stack.remove(DataComponents.LODESTONE_TRACKER);
			else
				stack.set(DataComponents.LODESTONE_TRACKER, needle);
		}

		MutableComponent reading = reading(level, player.blockPosition(), core);
		MutableComponent phaseLine = phaseLine(core);
		if (phaseLine != null)
			reading.append(Component.literal(LINE_BREAK)).append(phaseLine);

		// true sends the message to the action bar instead of chat.
		player.displayClientMessage(reading, true);
	}

	/**
	 * The second action-bar line describing the current phase, or null when
	 * there is no Core or the colony is over. Per phase:
	 *  - DEVELOPMENT: biomass fed so far and the feed goal.
	 *  - INCUBATION / REVELATION: the phase text alone.
	 *  - AWAKENING: feed progress, or the fed line once the goal is reached.
	 *  - HATCHING: the Heart's health (rounded up) and maximum (rounded
	 *    down), or "?" without a Heart.
	 *  - SPREADING / SEEDING / GUARDIANS: sub-cores standing, carcasses
	 *    joined, guardians present.
	 */
	@Nullable
	public static MutableComponent phaseLine(@Nullable CoreBlockEntity core)
	{
		// A colony that is over gets no second line. Its first line already shows " (dormant)".
		if (core == null || core.colonyOver())
			return null;

		// For example, phase number 3 gives the key "detector.core_colony.phase.3".
		String key = PHASE_LINE_KEY + core.phase().number();

		// This is a switch expression over the phase enum, so a new phase won't compile until it
		// gets a case here.
		return (switch (core.phase())
		{
			case DEVELOPMENT -> Component.translatable(key,
				ColonyBiomass.whole(core.phase1Fed()),
				ColonyBiomass.whole(CoreBlockEntity.phase1FeedGoal()));
			case INCUBATION, REVELATION -> Component.translatable(key);
			// The fed line depends on phase3FedEaten, while the progress text shows phase3Fed.
			// Progress goes in as a single preformatted "fed/goal" argument, unlike DEVELOPMENT's
			// two arguments.
			case AWAKENING -> core.phase3FedEaten()
				>= CoreBlockEntity.phase3FeedGoal()
					? Component.translatable(FED_KEY)
					: Component.translatable(key,
						ColonyBiomass.whole(core.phase3Fed())
						+ "/"
						+ ColonyBiomass.whole(
							CoreBlockEntity.phase3FeedGoal()));
			case HATCHING ->
			{
				CoreHeartEntity heart = core.heart();
				// Health is rounded up so a living Heart never reads 0. For example, 0.4 of 40.0
				// shows "1" and "40".
				yield heart == null
					? Component.translatable(key, "?", "?")
					: Component.translatable(key,
						Integer.toString(Mth.ceil(heart.getHealth())),
						Integer.toString(Mth.floor(heart.getMaxHealth())));
			}
			case SPREADING -> Component.translatable(key,
				Integer.toString(core.subCores().standing()));
			case SEEDING -> Component.translatable(key,
				Integer.toString(core.carcasses().joinedCount()));
			case GUARDIANS -> Component.translatable(key,
				Integer.toString(core.phase8Creatures().guardians().size()));
		}).withStyle(ChatFormatting.GRAY);
	}

	/**
	 * The action-bar line: where the Core is and what state it is in. With
	 * no Core, a colony that died out nearby is reported instead.
	 */
	public static MutableComponent reading(ServerLevel level, BlockPos from,
		CoreBlockEntity core)
	{
		// The died-out report only replaces the "nothing found" line. A Core that is present
		// always gets the normal reading.
		if (core == null)
		{
			/* The kill line of a nearby died-out colony, minus its last
			   character. */
			Optional<ColonyWithering.DieOut> dieOut = ColonyWithering
				.dieOut(level, from, ColonyConfig.get(ColonyConfig.DETECTOR_RANGE));
			if (dieOut.isPresent())
			{
				// killedLine must return at least one character, or the substring call throws.
				String reason = ColonyPing.killedLine(dieOut.get());
				return Component.literal(
					reason.substring(0, reason.length() - 1))
					.withStyle(ChatFormatting.GRAY);
			}
		}
		return reading(from, core);
	}

	/** The reading for {@code core} as seen from {@code from}, or the
	 *  "nothing found" line when there is no Core. */
	public static MutableComponent reading(BlockPos from, CoreBlockEntity core)
	{
		if (core == null)
		{
			int range = ColonyConfig.get(ColonyConfig.DETECTOR_RANGE);
			// This yields e.g. "No Core Tree within 64 blocks." A range of exactly 1 uses the
			// singular "block".
			String nowhere = range > 0
				? "No Core Tree within " + range
					+ (range == 1 ? " block" : " blocks")
				: "No Core Tree in this dimension";
			return Component.literal(nowhere + ". The needle wanders.")
				.withStyle(ChatFormatting.GRAY);
		}

		BlockPos pos = core.getBlockPos();
		String state = core.phase().component().getString()
			+ (core.colonyOver() ? " (dormant)" : "");

		/* Styled components rather than inline formatting codes. */
		return Component.literal("Core Tree: ")
			.withStyle(ChatFormatting.LIGHT_PURPLE)
			.append(Component.literal(where(from, pos))
				.withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
			.append(Component.literal(state)
				.withStyle(ChatFormatting.LIGHT_PURPLE))
			.append(Component.literal(" | ")
				.withStyle(ChatFormatting.DARK_GRAY))
			.append(Component
				.literal("Biomass " + band(core.biomass().tenths()))
				.withStyle(ChatFormatting.GREEN));
	}

	/** Horizontal distance with a compass abbreviation, then the height
	 *  difference, from {@code from} to {@code core}. */
	public static String where(BlockPos from, BlockPos core)
	{
		int dx = core.getX() - from.getX();
		int dy = core.getY() - from.getY();
		int dz = core.getZ() - from.getZ();
		// The distance is horizontal only. The squares are taken in double, because an int square
		// overflows past about 46,341 blocks. For example, dx 3 and dz 4 give 5.
		long distance = Math.round(Math.sqrt((double) dx * dx
			+ (double) dz * dz));

		/* First letter of each hyphen-separated part of the direction. */
		StringBuilder point = new StringBuilder();
		// A direction written as "north-east" would give "NE". An empty part between hyphens would
		// throw.
		for (String part : ColonyPing.direction(dx, dz).split("-"))
			point.append(Character.toUpperCase(part.charAt(0)));

		// Rounding means anything under half a block away horizontally reads "right here", with no
		// direction letters. A full result looks like "12 blocks NE, 3 down".
		String across = distance == 0 ? "right here"
			: distance + (distance == 1 ? " block " : " blocks ") + point;
		String height = dy == 0 ? "level"
			: Math.abs(dy) + (dy > 0 ? " up" : " down");
		return across + ", " + height;
	}

	/** The band a biomass value (tenths) falls in between the colony's
	 *  biomass marks: "under 5", "5-8", "8+". */
	public static String band(long tenths)
	{
		// The TreeSet sorts the marks and merges duplicate ones.
		TreeSet<Long> gates = new TreeSet<>();
		/* Marks that are switched off (<= 0) are left out. */
		for (long gate : new long[] { ColonyBiomass.fastRoadsMark(),
			ColonyBiomass.moreHealthMark(), ColonyBiomass.healingMark(),
			ColonySubCores.cost(), ColonyBiomass.quickMiasmaMark() })
		{
			if (gate > 0)
				gates.add(Long.valueOf(gate));
		}
		if (gates.isEmpty())
			return whole(tenths);

		// A value equal to a mark falls in the band above it. With marks 50 and 80: 49 gives
		// "under 5", 50 and 65 give "5-8", and 80 gives "8+".
		Long floor = gates.floor(Long.valueOf(tenths));
		Long ceiling = gates.higher(Long.valueOf(tenths));
		if (floor == null)
			return "under " + whole(gates.first().longValue());
		if (ceiling == null)
			return whole(floor) + "+";
		return whole(floor) + "-" + whole(ceiling);
	}

	/** Whole tenths shown bare ("65"), fractions kept as one decimal. */
	public static String whole(long tenths)
	{
		// For example, 70 gives "7" and 65 gives "6.5". Locale.ROOT keeps the decimal point
		// whatever the server locale is.
		return tenths % 10 == 0
			? Long.toString(tenths / 10)
			: String.format(Locale.ROOT, "%.1f", tenths / 10.0);
	}

	/** The Core Tree book as a written book ItemStack. */
	public static ItemStack book()
	{
		return writtenBook(PAGE_KEY, PAGES, TITLE_KEY, "The Core Tree",
			AUTHOR_KEY, "an unknown surveyor");
	}

	/**
	 * Builds a written book from a numbered lang sequence (pageKey + 1 ..
	 * pageCount). Pages are translatable components, resolved by each
	 * reader's client; title and author are resolved on the server with the
	 * given defaults. The title is cut to 32 characters.
	 */
	public static ItemStack writtenBook(String pageKey, int pageCount,
		String titleKey, String titleDefault, String authorKey,
		String authorDefault)
	{
		List<Filterable<Component>> pages = new ArrayList<>();
		// A pageCount of 0 or below gives a book with no pages.
		for (int i = 1; i <= pageCount; i++)
			pages.add(Filterable.passThrough(Component.translatable(
				pageKey + i)));

		Language language = Language.getInstance();
		String title = language.getOrDefault(titleKey, titleDefault);
		// 32 characters is the vanilla written book title limit.
		if (title.length() > 32)
			title = title.substring(0, 32);

		ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
		// Generation 0 marks an original. resolved = true makes vanilla skip its resolving pass
		// when the book is opened.
		book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
			Filterable.passThrough(title),
			language.getOrDefault(authorKey, authorDefault), 0, pages, true));
		return book;
	}

	public static boolean gaveBook(ItemStack stack)
	{
		// The flag lives in the stack's own custom data, so it stays with that stack. A fresh
		// detector has no flag.
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
			.contains(BOOK_GIVEN);
	}

	/**
	 * Gives the Core Tree book to the holder once per stack, if enabled in
	 * the config. With a full inventory the book is dropped at the player.
	 */
	public static void giveBookOnce(ServerPlayer player, ItemStack stack)
	{
		// While the option is off, no flag is set either. Turning it on later still gives the book
		// once.
		if (!ColonyConfig.get(ColonyConfig.DETECTOR_GIVES_BOOK)
			|| gaveBook(stack))
			return;

		CustomData.update(DataComponents.CUSTOM_DATA, stack,
			tag -> tag.putBoolean(BOOK_GIVEN, true));

		ItemStack book = book();
		// If the inventory cannot take the book, it is dropped at the player instead.
		if (!player.getInventory().add(book))
			player.drop(book, false);
	}
}
