package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** How a colony regards individual players.
 *
 *  - GIFTS: living matter a player gave, credited when a unit carrying it stores it in the Core.
 *    Enough gifts make the player a FRIEND.
 *  - NEUTRAL: time spent near the Core, counted in ticks up to a fixed threshold.
 *  - Anger outranks everything -> ENEMY; without any of the above the standing is NONE.
 *
 *  It also tracks players the colony owes a debt to. */
public final class ColonyStanding {
    /**
     * Only ENEMY depends on the Core's anger; the other three come from the counters below.
     */
    public enum Standing {
        NONE("None yet"),
        NEUTRAL("Neutral"),
        FRIEND("Friend"),
        ENEMY("Enemy");

        public final String label;

        Standing(String label) {
            this.label = label;
        }
    }

    /** Gifted items needed to count as a friend. */
    public static final int FRIEND_GIFTS = 192;

    /** Ticks near the Core needed for NEUTRAL standing. */
    public static final int NEUTRAL_TICKS = 12000;

    /** Distance from the Core, in blocks, that counts as near. */
    public static final int NEUTRAL_RANGE = 32;

    /** Cumulative donations, one unit per item. */
    private final Map<UUID, Integer> gifts = new HashMap<>();
    /** Ticks each player has spent near the Core, capped at NEUTRAL_TICKS. */
    private final Map<UUID, Integer> nearTicks = new HashMap<>();
    /** Players the colony still owes; saved with the Core. */
    private final Set<UUID> findersOwed = new LinkedHashSet<>();

    /** Number of gifted items credited to the player. */
    public int gifts(UUID player) {
        return gifts.getOrDefault(player, 0);
    }

    public int nearTicks(UUID player) {
        return nearTicks.getOrDefault(player, 0);
    }

    public boolean neutralEarned(UUID player) {
        return nearTicks(player) >= NEUTRAL_TICKS;
    }

    /** Player-facing standing; anger wins over everything else. */
    public Standing standing(CoreBlockEntity core, Player player) {
        // Anger is checked before any counter, so even a player with many gifts reads as ENEMY.
        if (core.isAngryAt(player)) {
            return Standing.ENEMY;
        }
        return calm(player.getUUID());
    }

    /** The same reading when only the UUID is known. */
    public Standing standing(CoreBlockEntity core, UUID player) {
        // Reads the angry map by key so that offline players can be judged as well.
        if (core.angryPlayers().containsKey(player)) {
            return Standing.ENEMY;
        }
        return calm(player);
    }

    private Standing calm(UUID player) {
        // The friend check comes before the neutral check, so gifts alone are enough without any
        // time near the Core.
        if (gifts(player) >= FRIEND_GIFTS) {
            return Standing.FRIEND;
        }
        return neutralEarned(player) ? Standing.NEUTRAL : Standing.NONE;
    }

    public boolean isFriend(CoreBlockEntity core, UUID player) {
        return standing(core, player) == Standing.FRIEND;
    }

    /** Credits a player with gifted items; awards the friend advancement to an online player who
     *  crosses the threshold and counts as a friend. */
    public void addGifts(CoreBlockEntity core, UUID player, int count) {
        if (count <= 0) {
            return;
        }
        int before = gifts(player);
        gifts.put(player, before + count);
        core.setChanged();
        // Advancement exactly on the crossing of the threshold —
        // not on every donation once qualified.
        if (before < FRIEND_GIFTS && before + count >= FRIEND_GIFTS
                && core.getLevel() != null && core.getLevel().getServer() != null
                && core.getLevel().getServer().getPlayerList().getPlayer(player) instanceof ServerPlayer online
                && isFriend(core, player)) {
            // Reached only when the player is online and not angry. A crossing made while offline
            // or angry awards nothing, and later donations cannot award it here.
            ColonyAdvancements.award(online, "friend");
        }
    }

    /** Anger drops a friend's gifts to half the friend threshold; others keep their count. */
    public void angered(CoreBlockEntity core, UUID player) {
        // Example: a friend with 300 gifts drops to 96, below the threshold, while a player with
        // 150 keeps 150.
        if (gifts(player) < FRIEND_GIFTS) {
            return;
        }
        gifts.put(player, FRIEND_GIFTS / 2);
        core.setChanged();
    }

    /**
     * Advances presence by the given number of ticks; returns whether the player has just
     * crossed into NEUTRAL.
     */
    public boolean nearFor(CoreBlockEntity core, UUID player, int ticks) {
        int before = nearTicks(player);
        // Once capped, the player never reports a crossing again, so callers see true at most
        // once.
        if (before >= NEUTRAL_TICKS) {
            return false;
        }
        // Example: 11990 ticks plus 20 stores 12000 and returns true.
        nearTicks.put(player, Math.min(NEUTRAL_TICKS, before + ticks));
        core.setChanged();
        return before + ticks >= NEUTRAL_TICKS;
    }

    /** Records that the colony owes this player. */
    public void owe(CoreBlockEntity core, UUID player) {
        // A player who is already owed leaves the set unchanged and the Core is not marked
        // changed.
        if (findersOwed.add(player)) {
            core.setChanged();
        }
    }

    /**
     * Clears the player's debt if present.
     *
     * @return whether a debt existed
     */
    public boolean settleOwed(CoreBlockEntity core, UUID player) {
        boolean owed = findersOwed.remove(player);
        if (owed) {
            core.setChanged();
        }
        return owed;
    }

    public boolean owes(UUID player) {
        return findersOwed.contains(player);
    }

    /** Sets both counters directly, for tests. */
    public void setForTest(CoreBlockEntity core, UUID player, int giftCount, int ticksNear) {
        gifts.put(player, giftCount);
        nearTicks.put(player, ticksNear);
        core.setChanged();
    }

    /** Whether a stack counts as a gift: living matter. */
    public static boolean useful(ItemStack stack) {
        return ColonyBiomass.isLivingMatter(stack);
    }

    /** Items a unit carries on behalf of the player who gave them. */
    private record Gift(UUID giver, Item item, int count) {}

    /**
     * Shared by all Cores and keyed weakly by entity, so an entry disappears once its entity is
     * collected. This map is not saved.
     */
    private static final Map<Entity, List<Gift>> CARRIED = new WeakHashMap<>();

    /** Records a useful item a unit picked up from a player's drop (spectators excluded). */
    public static void pickedUp(Entity unit, ItemEntity dropped, ItemStack stack, int count) {
        if (count <= 0 || !useful(stack)) {
            return;
        }
        // Credit goes only to drops owned by a player; unowned drops and drops from spectators
        // earn nothing.
        if (!(dropped.getOwner() instanceof Player giver) || giver.isSpectator()) {
            return;
        }
        CARRIED.computeIfAbsent(unit, e -> new ArrayList<>()).add(new Gift(giver.getUUID(), stack.getItem(), count));
    }

    /** Whether useful stacks from two different throwers must stay apart, so credit stays with each. */
    public static boolean keptApart(ItemStack stack, @Nullable UUID thrower, @Nullable UUID otherThrower) {
        // Drops from the same thrower, including two with no thrower, are never kept apart;
        // neither are items that are not living matter.
        return !Objects.equals(thrower, otherThrower) && useful(stack);
    }

    /** Credits givers for stored items the carrier held for them; anything beyond the carried
     *  gifts earns nothing. */
    public static void stored(CoreBlockEntity core, @Nullable Entity carrier, Item item, int count) {
        List<Gift> carried = carrier == null ? null : CARRIED.get(carrier);
        if (carried == null || count <= 0) {
            return;
        }
        Map<UUID, Integer> credit = new HashMap<>();
        // Gifts are consumed in the order recorded. Example: A gave 5 and then B gave 10 of the
        // item; storing 8 credits A with 5 and B with 3, and B keeps 7.
        for (int i = 0; i < carried.size() && count > 0; i++) {
            Gift gift = carried.get(i);
            if (gift.item() != item) {
                continue;
            }
            int counted = Math.min(count, gift.count());
            count -= counted;
            credit.merge(gift.giver(), counted, Integer::sum);
            if (counted == gift.count()) {
                // Steps back because removing shifts the next gift into this index.
                carried.remove(i--);
            } else {
                carried.set(i, new Gift(gift.giver(), item, gift.count() - counted));
            }
        }
        // An empty list is dropped so the carrier holds no entry.
        if (carried.isEmpty()) {
            CARRIED.remove(carrier);
        }
        // Credit is summed per giver before it is added, so each giver gets one addGifts call and
        // one threshold check.
        credit.forEach((giver, counted) -> core.standing().addGifts(core, giver, counted));
    }

    /** Records a gift handed directly to a unit. */
    public static void gave(Entity carrier, UUID giver, Item item, int count) {
        if (count > 0) {
            CARRIED.computeIfAbsent(carrier, e -> new ArrayList<>()).add(new Gift(giver, item, count));
        }
    }

    /** Moves carried gift credit from one entity to another. */
    public static void handedOver(Entity from, Entity to) {
        List<Gift> carried = CARRIED.remove(from);
        if (carried != null) {
            CARRIED.computeIfAbsent(to, e -> new ArrayList<>()).addAll(carried);
        }
    }

    /** Total number of gifted items the entity carries. */
    public static int carriedGifts(Entity carrier) {
        List<Gift> carried = CARRIED.get(carrier);
        return carried == null ? 0 : carried.stream().mapToInt(Gift::count).sum();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag players = new ListTag();
        // The union of both maps is saved; a player found in only one map is written with 0 for
        // the other field.
        Set<UUID> all = new LinkedHashSet<>(gifts.keySet());
        all.addAll(nearTicks.keySet());
        for (UUID player : all) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            entry.putInt("gifts", gifts(player));
            entry.putInt("nearTicks", nearTicks(player));
            players.add(entry);
        }
        tag.put("players", players);
        ListTag owed = new ListTag();
        for (UUID player : findersOwed) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            owed.add(entry);
        }
        tag.put("findersOwed", owed);
        return tag;
    }

    public void load(CompoundTag tag) {
        gifts.clear();
        nearTicks.clear();
        findersOwed.clear();
        // Type 10 is the compound tag. Counts of zero or less are not loaded, so the maps hold
        // only positive values.
        for (Tag each : tag.getList("players", 10)) {
            CompoundTag entry = (CompoundTag) each;
            if (!entry.hasUUID("player")) {
                continue;
            }
            UUID player = entry.getUUID("player");
            if (entry.getInt("gifts") > 0) {
                gifts.put(player, entry.getInt("gifts"));
            }
            if (entry.getInt("nearTicks") > 0) {
                nearTicks.put(player, entry.getInt("nearTicks"));
            }
        }
        for (Tag each : tag.getList("findersOwed", 10)) {
            if (((CompoundTag) each).hasUUID("player")) {
                findersOwed.add(((CompoundTag) each).getUUID("player"));
            }
        }
    }
}
