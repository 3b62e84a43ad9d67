/*
 * Treats the containers around a Core, plus the Core, as one pool for counting, withdrawing,
 * restoring and inserting items. Discovery scans a cube around the Core and caches the found
 * positions per Core for a fixed number of game ticks. Each query still re-reads the block
 * entities at the cached positions, so the order stays fixed but blocks that vanish drop out.
 * containers lists discovered positions, then the Core, then room chests held back until the
 * storage room works, and the pool-wide methods go through that order. withdraw records what it
 * took in a Withdrawal so restore can put it back.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

/**
 * A Core pools the ordinary containers around it, together with itself, into
 * shared camp storage. Furnaces, containers with a pending loot table and
 * claimed structure loot are left out.
 */
public final class SharedStorage {
    /**
     * Half-width of the scan: up to 8 blocks on each axis, a 17 by 17 by 17 cube.
     */
    private static final int RADIUS = 8;
    private static final long DISCOVERY_CACHE_TICKS = 100L;
    /**
     * Weak keys let an entry go once nothing else holds its Core.
     */
    private static final Map<CoreBlockEntity, ContainerCache> DISCOVERY_CACHE = new WeakHashMap<>();

    private SharedStorage() {
    }

    /**
     * Per-axis distance test matching the scan cube, e.g. an offset of (8, -8, 3) is in reach but
     * (9, 0, 0) is not.
     */
    public static boolean withinReach(CoreBlockEntity core, BlockPos pos) {
        BlockPos origin = core.getBlockPos();
        return Math.abs(pos.getX() - origin.getX()) <= RADIUS
                && Math.abs(pos.getY() - origin.getY()) <= RADIUS
                && Math.abs(pos.getZ() - origin.getZ()) <= RADIUS;
    }

    /**
     * Synchronized on the class because the cache map is shared by every Core.
     */
    public static synchronized List<Container> containers(ServerLevel level, CoreBlockEntity core) {
        List<Container> result = new ArrayList<>();
        BlockPos origin = core.getBlockPos();
        long now = level.getGameTime();
        ContainerCache cache = DISCOVERY_CACHE.get(core);
        // Rescans when there is no entry or it is at least 100 ticks old, e.g. discovered at tick
        // 1000, ticks up to 1099 reuse it and tick 1100 rescans.
        if (cache == null || now - cache.discoveredAt() >= DISCOVERY_CACHE_TICKS) {
            // Room chests come first once the storage room is functional; until
            // then they are queried only after the Core.
            LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
            List<BlockPos> roomChests = core.usableColonyStoragePositions();
            boolean roomFinished = core.hasFunctionalStorageRoom();
            // Added first, the room chests lead the iteration order, and the set drops them when
            // the scan reaches them again.
            if (roomFinished) positions.addAll(roomChests);
            for (BlockPos pos : BlockPos.betweenClosed(
                    origin.offset(-RADIUS, -RADIUS, -RADIUS),
                    origin.offset(RADIUS, RADIUS, RADIUS))) {
                // Skips the Core's own position, salvage positions and positions in chunks that
                // are not loaded.
                if (pos.equals(origin) || core.roomSalvage().contains(pos) || !level.hasChunkAt(pos)) continue;
                // Before the room works, its chests are kept out here so they land only in the
                // afterCore list.
                if (!roomFinished && roomChests.contains(pos)) continue;
                BlockEntity blockEntity = level.getBlockEntity(pos);
                // && binds tighter than ||, so the pending loot table test applies only to
                // randomizable containers; furnaces, other Cores and claimed structure loot are
                // skipped too.
                if (!(blockEntity instanceof Container) || blockEntity instanceof CoreBlockEntity
                        || blockEntity instanceof AbstractFurnaceBlockEntity
                        || blockEntity instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null
                        || core.structureLoot().claimed(pos)) {
                    continue;
                }
                // betweenClosed reuses one mutable position, so each kept position must be made
                // immutable.
                positions.add(pos.immutable());
            }
            // The Core itself sits between the discovered containers and the
            // chests of a storage room that is not functional yet.
            cache = new ContainerCache(now, List.copyOf(positions),
                    roomFinished ? List.of() : List.copyOf(roomChests));
            DISCOVERY_CACHE.put(core, cache);
        }
        addContainers(level, core, cache.positions(), result);
        // The Core is always in the list, even when nothing else is found.
        result.add(core);
        addContainers(level, core, cache.afterCore(), result);
        return result;
    }

    private static void addContainers(ServerLevel level, CoreBlockEntity core, List<BlockPos> positions,
                                      List<Container> result) {
        for (BlockPos pos : positions) {
            // Cached positions are checked again against salvage, loaded chunks and block entity
            // type, so a container removed within the cache window drops out.
            if (core.roomSalvage().contains(pos) || !level.hasChunkAt(pos)) continue;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof Container container
                    && (!(blockEntity instanceof CoreBlockEntity)
                    && !(blockEntity instanceof AbstractFurnaceBlockEntity))) {
                result.add(container);
            }
        }
    }

    public static synchronized void invalidate(CoreBlockEntity core) {
        // The next query rediscovers the surrounding containers immediately.
        DISCOVERY_CACHE.remove(core);
    }

    /** Shared containers that are block entities, with their world positions. */
    public static List<StorageLocation> locations(ServerLevel level, CoreBlockEntity core) {
        // Goes through containers(), so it shares that order and cache.
        return containers(level, core).stream()
                .filter(BlockEntity.class::isInstance)
                .map(container -> new StorageLocation(((BlockEntity) container).getBlockPos(), container))
                .toList();
    }

    public record StorageLocation(BlockPos pos, Container container) {
    }

    public static int count(Container container, Item item) {
        int amount = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).is(item)) amount += container.getItem(slot).getCount();
        }
        return amount;
    }

    /**
     * Takes from the first matching slot only, so the result can be smaller than amount.
     */
    public static ItemStack take(Container container, Item item, int amount) {
        if (amount <= 0) return ItemStack.EMPTY;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).is(item)) continue;
            ItemStack result = container.removeItem(slot, amount);
            container.setChanged();
            return result;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Sums free room over slots that accept the stack and are empty or hold the same item and
     * components, e.g. 20 offered against slots with 10 and 64 free succeeds at the second.
     */
    public static boolean canInsert(Container container, ItemStack offered) {
        if (offered.isEmpty()) return true;
        int remaining = offered.getCount();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.canPlaceItem(slot, offered)) continue;
            ItemStack present = container.getItem(slot);
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(offered, present)) continue;
            // Room is capped by the smaller of the container and item limits, and Math.max keeps
            // an over-full slot from counting as negative.
            int capacity = Math.max(0, Math.min(container.getMaxStackSize(), offered.getMaxStackSize()) - present.getCount());
            remaining -= capacity;
            if (remaining <= 0) return true;
        }
        return false;
    }

    public static int count(ServerLevel level, CoreBlockEntity core, Item item) {
        return count(level, core, stack -> stack.is(item));
    }

    public static int count(ServerLevel level, CoreBlockEntity core, Predicate<ItemStack> matcher) {
        int count = 0;
        for (Container container : containers(level, core)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (matcher.test(stack)) count += stack.getCount();
            }
        }
        return count;
    }

    public static boolean consume(ServerLevel level, CoreBlockEntity core, Item item, int amount) {
        return consume(level, core, stack -> stack.is(item), amount);
    }

    public static Optional<Withdrawal> withdraw(ServerLevel level, CoreBlockEntity core,
                                                Item item, int amount) {
        return withdraw(level, core, stack -> stack.is(item), amount);
    }

    public static boolean consume(ServerLevel level, CoreBlockEntity core,
                                  Predicate<ItemStack> matcher, int amount) {
        // A zero or negative amount counts as consumed without touching storage.
        return amount <= 0 || withdraw(level, core, matcher, amount).isPresent();
    }

    /** Removes matching items and records the taken stacks so they can be restored. */
    public static Optional<Withdrawal> withdraw(ServerLevel level, CoreBlockEntity core,
                                                Predicate<ItemStack> matcher, int amount) {
        // Counting first avoids partial removal in the usual case, e.g. 5 requested with 3 stored
        // returns empty and takes nothing.
        if (amount <= 0 || count(level, core, matcher) < amount) return Optional.empty();
        int remaining = amount;
        List<ItemStack> withdrawn = new ArrayList<>();
        for (Container container : containers(level, core)) {
            // Matching stacks are drained in pool order until nothing remains, e.g. 10 requested
            // from stacks of 4 and 16 takes 4 and then 6.
            for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = container.getItem(slot);
                if (!matcher.test(stack)) continue;
                int removed = Math.min(remaining, stack.getCount());
                // The receipt copies the stack with the removed count, so restoring gives back the
                // same components.
                ItemStack receiptStack = stack.copy();
                receiptStack.setCount(removed);
                withdrawn.add(receiptStack);
                stack.shrink(removed);
                remaining -= removed;
                container.setChanged();
            }
            // Checked after each container, so the walk stops once the amount is met.
            if (remaining == 0) return Optional.of(new Withdrawal(List.copyOf(withdrawn)));
        }
        // Storage changed between counting and removal; put back what was taken.
        restore(level, core, new Withdrawal(List.copyOf(withdrawn)));
        return Optional.empty();
    }

    /** Best-effort rollback; returns false if some items found no room. */
    public static boolean restore(ServerLevel level, CoreBlockEntity core, Withdrawal withdrawal) {
        boolean restoredAll = true;
        for (ItemStack stack : withdrawal.stacks()) {
            // Each stack goes back through the whole pool, not necessarily to the container it
            // came from.
            restoredAll &= insert(level, core, stack).isEmpty();
        }
        return restoredAll;
    }

    public static ItemStack insert(ServerLevel level, CoreBlockEntity core, ItemStack offered) {
        // Works on a copy, so the offered stack is never changed.
        ItemStack remaining = offered.copy();
        for (Container container : containers(level, core)) {
            remaining = insert(container, remaining);
            if (remaining.isEmpty()) return ItemStack.EMPTY;
        }
        return remaining;
    }

    public static boolean canInsert(ServerLevel level, CoreBlockEntity core, ItemStack offered) {
        if (offered.isEmpty()) return true;
        int capacity = 0;
        for (Container container : containers(level, core)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                if (!container.canPlaceItem(slot, offered)) continue;
                ItemStack present = container.getItem(slot);
                // An empty slot counts up to the offered item's limit, a matching slot up to what
                // its stack can still take.
                if (present.isEmpty()) capacity += Math.min(offered.getMaxStackSize(), container.getMaxStackSize());
                else if (ItemStack.isSameItemSameComponents(present, offered)) {
                    capacity += Math.max(0, Math.min(present.getMaxStackSize(), container.getMaxStackSize()) - present.getCount());
                }
                if (capacity >= offered.getCount()) return true;
            }
        }
        return false;
    }

    /**
     * Fills in two passes, topping up matching stacks before opening empty slots, and returns what
     * did not fit.
     */
    public static ItemStack insert(Container container, ItemStack offered) {
        ItemStack remaining = offered.copy();
        for (int slot = 0; slot < container.getContainerSize() && !remaining.isEmpty(); slot++) {
            ItemStack present = container.getItem(slot);
            // The first pass skips empty slots; they are left to the second pass.
            if (present.isEmpty() || !container.canPlaceItem(slot, remaining)
                    || !ItemStack.isSameItemSameComponents(present, remaining)) continue;
            int move = Math.min(remaining.getCount(),
                    Math.min(present.getMaxStackSize(), container.getMaxStackSize()) - present.getCount());
            // A slot already full or over-full is passed over.
            if (move <= 0) continue;
            present.grow(move);
            remaining.shrink(move);
            container.setChanged();
        }
        for (int slot = 0; slot < container.getContainerSize() && !remaining.isEmpty(); slot++) {
            if (!container.getItem(slot).isEmpty() || !container.canPlaceItem(slot, remaining)) continue;
            // Each empty slot gets at most one full stack, e.g. 100 items with a max of 64 go 64
            // into one slot and 36 into the next.
            int move = Math.min(remaining.getCount(), Math.min(remaining.getMaxStackSize(), container.getMaxStackSize()));
            ItemStack moved = remaining.copy();
            moved.setCount(move);
            container.setItem(slot, moved);
            remaining.shrink(move);
            container.setChanged();
        }
        return remaining;
    }

    /**
     * afterCore holds room chests queried after the Core while the storage room does not work yet,
     * and is empty once it does.
     */
    private record ContainerCache(long discoveredAt, List<BlockPos> positions, List<BlockPos> afterCore) {
    }

    /** Receipt of the stacks taken by one withdrawal. */
    public record Withdrawal(List<ItemStack> stacks) {
        public Withdrawal {
            stacks = List.copyOf(stacks);
        }

        /**
         * Returns a copy only when exactly one stack was taken, e.g. a withdrawal spread over two
         * chests gives EMPTY.
         */
        public ItemStack singleStack() {
            return stacks.size() == 1 ? stacks.get(0).copy() : ItemStack.EMPTY;
        }
    }
}
