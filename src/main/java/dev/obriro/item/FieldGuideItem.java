package dev.obriro.item;

import dev.obriro.colony.ColonyAdvancements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/**
 * What Fell Here - a field guide whose written book content is rebuilt from
 * lang keys every time it is opened, based on the reader's advancements.
 *
 * Layout:
 *  - The intro chapter always comes first.
 *  - Chapters still locked follow as a list of titles under a heading,
 *    packed by PAGE_MAX characters and PAGE_LINES lines a page.
 *  - Then every unlocked chapter, each starting on a fresh page.
 */
public class FieldGuideItem extends ColonyPartItem
{
	/** Lang key root: {key}{id}.{page}, {key}{id}.title, {key}author. */
	public static final String KEY = "book.core_colony.field_guide.";
	public static final String AUTHOR_KEY = KEY + "author";
	/** Heading of the locked chapter list. */
	public static final String UNSEEN_KEY = KEY + "unseen";

	/** Characters of locked titles per page. */
	public static final int PAGE_MAX = 230;
	/** Text lines per page. */
	public static final int PAGE_LINES = 14;
	/** Characters per rendered line, used to estimate title wrapping. */
	static final int LINE_CHARS = 18;

	/**
	 * One chapter: its id, number of pages, and the advancement names any
	 * of which unlocks it (an empty list means always open).
	 */
	public record Entry(String id, int pages, List<String> unlockedBy)
	{
		public String titleKey()
		{
			return KEY + id + ".title";
		}

		public String pageKey(int page)
		{
			return KEY + id + "." + page;
		}

		public boolean open(Predicate<String> has)
		{
			// Any single listed advancement is enough to unlock the chapter.
			return unlockedBy.isEmpty() || unlockedBy.stream().anyMatch(has);
		}
	}

	/** The chapters in reading order. */
	public static final List<Entry> ENTRIES = List.of(
		new Entry("intro", 3, List.of()),
		new Entry("core_tree", 2, List.of("new_infestation")),
		new Entry("phase1", 2, List.of("phase_rooting")),
		new Entry("phase2", 2, List.of("phase_budding")),
		new Entry("keepers", 2, List.of("seen_gardener")),
		new Entry("worms", 2, List.of("seen_worm")),
		new Entry("phase3", 2, List.of("phase_awakening")),
		new Entry("phase4", 2, List.of("phase_revelation")),
		new Entry("phase5", 2, List.of("phase_hatching")),
		new Entry("phase6", 2, List.of("phase_spreading", "seen_subcore")),
		new Entry("mites", 2, List.of("seen_mite")),
		new Entry("ascended_trees", 2, List.of("seen_ascended_tree")),
		new Entry("phase7", 4,
			List.of("phase_seeding", "seeded")),
		new Entry("thralls", 2, List.of("seen_thrall")),
		new Entry("madness", 2, List.of("madness")),
		new Entry("vines", 2, List.of("seen_vine")),
		new Entry("phase8", 3, List.of("seen_guardian")),
		new Entry("escape_pod", 2, List.of("pod_found")),
		new Entry("killing_it", 2, List.of("heart_hurt"))
	);

	public FieldGuideItem(Properties properties)
	{
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player,
		InteractionHand hand)
	{
		ItemStack held = player.getItemInHand(hand);
		// Only the server builds and opens the book. The client just returns success.
		if (player instanceof ServerPlayer server)
		{
			open(server, hand);
			player.awardStat(Stats.ITEM_USED.get(this));
		}
		return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context,
		List<Component> tooltip, TooltipFlag flag)
	{
		super.appendHoverText(stack, context, tooltip, flag);
		tooltip.add(Component.translatable("book.byAuthor",
			Component.translatable(AUTHOR_KEY)).withStyle(ChatFormatting.GRAY));
	}

	/** Rebuilds the book content for {@code player} and opens it. */
	public static void open(ServerPlayer player, InteractionHand hand)
	{
		ItemStack book = player.getItemInHand(hand);
		// Content is rebuilt on every open, so a fresh advancement shows the next time the book is
		// read. The result is stored in the held stack.
		book.set(DataComponents.WRITTEN_BOOK_CONTENT, content(player));
		/* Sync the changed stack to the client before opening the book. */
		player.containerMenu.broadcastChanges();
		player.connection.send(new ClientboundOpenBookPacket(hand));
	}

	public static WrittenBookContent content(ServerPlayer player)
	{
		Language language = Language.getInstance();
		String title = language.getOrDefault("item.core_colony.field_guide",
			"What Fell Here");
		// 32 characters is the vanilla written book title limit.
		if (title.length() > 32)
			title = title.substring(0, 32);

		List<Filterable<Component>> pages = pages(name -> ColonyAdvancements
			.has(player, name)).stream().map(Filterable::passThrough).toList();

		/* generation 0, resolved. */
		return new WrittenBookContent(Filterable.passThrough(title),
			language.getOrDefault(AUTHOR_KEY, "the escape vessel's computer"),
			0, pages, true);
	}

	/** The book's pages for the unlocks {@code has} reports. */
	public static List<Component> pages(Predicate<String> has)
	{
		return layout(has).pages();
	}

	/** The page a chapter starts on - for a locked chapter the page listing
	 *  its title - or -1 for an unknown id. */
	public static int firstPageOf(String id, Predicate<String> has)
	{
		// A locked chapter maps to the page listing its title, not to its own pages.
		return layout(has).at().getOrDefault(id, -1);
	}

	/** The pages plus the page index where each chapter appears. */
	private record Layout(List<Component> pages, Map<String, Integer> at) {}

	private static Layout layout(Predicate<String> has)
	{
		List<Component> pages = new ArrayList<>();
		Map<String, Integer> at = new HashMap<>();

		/* The first entry always opens the book. */
		Entry origin = ENTRIES.get(0);
		// The first entry is placed without checking open() and is skipped later by identity. It
		// must keep an empty unlockedBy, or it would also appear in the locked list and its page
		// in at would be overwritten.
		at.put(origin.id(), 0);
		add(pages, origin);

		List<Entry> locked = ENTRIES.stream().filter(e -> !e.open(has))
			.toList();
		if (!locked.isEmpty())
		{
			Language language = Language.getInstance();
			/* The heading counts against the first page's budget. */
			String heading = language.getOrDefault(UNSEEN_KEY, "NOT YET SEEN");
			MutableComponent page = Component.empty()
				.append(Component.translatable(UNSEEN_KEY)
					.withStyle(ChatFormatting.BOLD))
				.append(Component.literal("\n"));
			// The first title adds another newline, so the heading, the blank line and this "\n"
			// all count against the first page. That is why lines starts at 2.
			int length = heading.length() + 1;
			int lines = 2;
			boolean first = true;
			for (Entry entry : locked)
			{
				/* Estimate the lines a title takes from its translated
				   length; start a new page when either the character or
				   the line budget would overflow. */
				String title = language.getOrDefault(entry.titleKey(),
					entry.titleKey());
				// This is a ceiling division that never goes below 1. For example, 40 characters
				// give (40 + 17) / 18 = 3 lines.
				int titleLines = Math.max(1, (title.length() + LINE_CHARS - 1)
					/ LINE_CHARS);
				// The first title on a page is always placed, even if it overflows alone, so no
				// page is left empty. For example, length 220 plus a 15-character title gives 236
				// > 230, which starts a new page.
				if (!first && (length + 1 + title.length() > PAGE_MAX
					|| lines + titleLines > PAGE_LINES))
				{
					pages.add(page);
					page = Component.empty();
					length = 0;
					lines = 0;
					first = true;
				}
				// A continuation page starts with no leading newline. The heading page has length
				// > 0, so it gets one.
				if (!first || length > 0)
				{
					page.append(Component.literal("\n"));
					length++;
				}
				page.append(Component.translatable(entry.titleKey())
					.withStyle(ChatFormatting.DARK_GRAY));
				length += title.length();
				lines += titleLines;
				first = false;
				// The current page has not been added yet, so pages.size() is its index.
				at.put(entry.id(), pages.size());
			}
			pages.add(page);
		}

		/* Then the unlocked chapters, each on fresh pages. */
		for (Entry entry : ENTRIES)
			if (entry != origin && entry.open(has))
			{
				// The index is recorded before add(), so it points at the chapter's first page.
				at.put(entry.id(), pages.size());
				add(pages, entry);
			}

		return new Layout(pages, at);
	}

	/** Adds a chapter's pages, with its bold title heading the first one. */
	private static void add(List<Component> pages, Entry entry)
	{
		Component title = Component.translatable(entry.titleKey())
			.withStyle(ChatFormatting.BOLD);
		for (int page = 1; page <= entry.pages(); page++)
		{
			Component body = Component.translatable(entry.pageKey(page));
			// Only the first page carries the bold title.
			pages.add(page == 1 ? Component.empty().append(title)
				.append(Component.literal("\n")).append(body) : body);
		}
	}
}
