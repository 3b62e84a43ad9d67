/*
 * Keeps each player's colony reputation for the whole server: timed warned and hostile states
 * stored as expiry times, plus a set of friends. get keeps one instance in the overworld's data
 * storage, so every dimension shares it. Mutators call setDirty only when something really
 * changes, so the game writes the data on its next save through save, and load rebuilds it from
 * the same tag layout. Expired entries stay in the maps until clearExpired runs, but the queries
 * compare against the given time, so they already read as inactive.
 */
package dev.obriro.colony;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class GlobalColonyReputation extends SavedData {
    private static final String DATA_NAME = "core_colony_reputation";

    private final Map<UUID, Long> warnedUntil = new HashMap<>();
    private final Map<UUID, Long> hostileUntil = new HashMap<>();
    private final Set<UUID> friends = new LinkedHashSet<>();

    public static GlobalColonyReputation get(MinecraftServer server) {
        DimensionDataStorage data = server.overworld().getDataStorage();
        // When no data exists an empty instance is created; otherwise load reads the stored tag
        // and ignores the registry lookup.
        return data.computeIfAbsent(new Factory<>(GlobalColonyReputation::new,
                (tag, registries) -> load(tag)), DATA_NAME);
    }

    public boolean isWarned(UUID player, long now) {
        // An absent player reads as 0, and the comparison is strict: with until 100, now 99 is
        // warned but now 100 is not.
        return warnedUntil.getOrDefault(player, 0L) > now;
    }

    public boolean isHostile(UUID player, long now) {
        return hostileUntil.getOrDefault(player, 0L) > now;
    }

    public void warnUntil(UUID player, long until) {
        // Expiry times only move later, so a shorter warning never cuts an existing one short.
        if (until > warnedUntil.getOrDefault(player, 0L)) {
            warnedUntil.put(player, until);
            setDirty();
        }
    }

    public void markHostileUntil(UUID player, long until) {
        boolean changed = false;
        if (until > hostileUntil.getOrDefault(player, 0L)) {
            hostileUntil.put(player, until);
            changed = true;
        }
        // Becoming hostile always ends any warning, even when the hostile time itself did not
        // change.
        changed |= warnedUntil.remove(player) != null;
        if (changed) {
            setDirty();
        }
    }

    public void clearExpired(long now) {
        // Entries whose time equals now are removed, which matches the strict comparison in
        // isWarned and isHostile.
        boolean changed = warnedUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        changed |= hostileUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (changed) {
            setDirty();
        }
    }

    public boolean friend(UUID player) {
        return friends.contains(player);
    }

    public void setFriend(UUID player, boolean friend) {
        // add and remove return whether the set changed, so repeating the same call does not mark
        // the data dirty.
        if (friend ? friends.add(player) : friends.remove(player)) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Both timed maps use the same list of compounds with player and until keys, which loadMap
        // reads back.
        tag.put("warned", saveMap(warnedUntil));
        tag.put("hostile", saveMap(hostileUntil));
        ListTag friendsTag = new ListTag();
        for (UUID friend : friends) {
            CompoundTag value = new CompoundTag();
            value.putUUID("player", friend);
            friendsTag.add(value);
        }
        tag.put("friends", friendsTag);
        return tag;
    }

    private static GlobalColonyReputation load(CompoundTag tag) {
        GlobalColonyReputation result = new GlobalColonyReputation();
        loadMap(tag.getList("warned", Tag.TAG_COMPOUND), result.warnedUntil);
        loadMap(tag.getList("hostile", Tag.TAG_COMPOUND), result.hostileUntil);
        for (Tag value : tag.getList("friends", Tag.TAG_COMPOUND)) {
            // Entries without a player UUID are skipped instead of failing the whole load.
            if (((CompoundTag) value).hasUUID("player")) {
                result.friends.add(((CompoundTag) value).getUUID("player"));
            }
        }
        return result;
    }

    private static ListTag saveMap(Map<UUID, Long> source) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> entry : source.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("player", entry.getKey());
            value.putLong("until", entry.getValue());
            list.add(value);
        }
        return list;
    }

    private static void loadMap(ListTag list, Map<UUID, Long> target) {
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.hasUUID("player")) {
                // A missing until reads as 0, which counts as already expired.
                target.put(entry.getUUID("player"), entry.getLong("until"));
            }
        }
    }
}
