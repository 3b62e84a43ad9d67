/*
 * Keeps entries in an array-backed binary min-heap indexed from 1, so slot i has children 2i and
 * 2i+1 and parent i >>> 1. insert and decreaseKey sift an entry up through update, while
 * removeLowest moves the last entry to the root and sifts it down. Each Entry records its slot and
 * owning heap, which lets decreaseKey locate it without searching.
 */
package dev.obriro.thirdparty.baritone;

import java.util.Arrays;

/**
 * A min heap for A* search, with entries that remember their position for
 * cheap {@code decreaseKey} operations.
 *
 * @param <T> entry payload type
 */
public final class BinaryHeapOpenSet<T> {

    /**
     * heapPosition follows the entry on every swap, and removal sets it to -1 and clears owner, so
     * decreaseKey then rejects the entry.
     */
    public static final class Entry<T> {
        private final T value;
        private double combinedCost;
        private int heapPosition = -1;
        private BinaryHeapOpenSet<T> owner;

        private Entry(T value, double cost) {
            this.value = value;
            this.combinedCost = cost;
        }
    }

    /**
     * Slot 0 stays null, and entries fill slots 1 through size.
     */
    private Entry<T>[] array;
    private int size;

    public BinaryHeapOpenSet() {
        this(1024);
    }

    @SuppressWarnings("unchecked")
    public BinaryHeapOpenSet(int capacity) {
        if (capacity < 2) {
            throw new IllegalArgumentException("Capacity must be at least two");
        }
        this.array = new Entry[capacity];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Entry<T> insert(T value, double priority) {
        if (!Double.isFinite(priority)) {
            throw new IllegalArgumentException("Priority must be finite");
        }
        Entry<T> entry = new Entry<>(value, priority);
        // The new entry goes to index size + 1, so the array doubles once only the last slot is
        // free; for example, 1024 slots become 2048 when 1023 entries are stored.
        if (size >= array.length - 1) {
            array = Arrays.copyOf(array, array.length << 1);
        }
        size++;
        entry.heapPosition = size;
        entry.owner = this;
        array[size] = entry;
        update(entry);
        return entry;
    }

    public void decreaseKey(Entry<T> entry, double priority) {
        if (entry == null || entry.owner != this || entry.heapPosition < 1) {
            throw new IllegalArgumentException("Entry is not in this heap");
        }
        // Raising a cost is refused because update only moves entries toward the root.
        if (!Double.isFinite(priority) || priority > entry.combinedCost) {
            throw new IllegalArgumentException("Priority must be finite and must not increase");
        }
        entry.combinedCost = priority;
        update(entry);
    }

    private void update(Entry<T> val) {
        int index = val.heapPosition;
        int parentInd = index >>> 1;
        double cost = val.combinedCost;
        Entry<T> parentNode = array[parentInd];
        // Testing index > 1 first keeps the null in slot 0 from being read at the root, and equal
        // costs end the climb.
        while (index > 1 && parentNode.combinedCost > cost) {
            array[index] = parentNode;
            array[parentInd] = val;

            val.heapPosition = parentInd;
            parentNode.heapPosition = index;

            index = parentInd;
            parentInd = index >>> 1;
            parentNode = array[parentInd];
        }
    }

    public T removeLowest() {
        if (size == 0) {
            throw new IllegalStateException("Cannot remove from empty heap");
        }
        Entry<T> result = array[1];
        Entry<T> val = array[size];
        array[1] = val;
        val.heapPosition = 1;
        array[size] = null;
        size--;
        result.heapPosition = -1;
        result.owner = null;

        // Zero or one remaining entry is already ordered; when the heap held a single entry, val
        // is the removed entry itself.
        if (size < 2) {
            return result.value;
        }

        int index = 1;
        int smallerChild = 2;
        double cost = val.combinedCost;
        while (true) {
            Entry<T> smallerChildNode = array[smallerChild];
            double smallerChildCost = smallerChildNode.combinedCost;

            // A right child exists only when the left index is below size, and on equal costs the
            // left child is kept.
            if (smallerChild < size) {
                Entry<T> rightChildNode = array[smallerChild + 1];
                double rightChildCost = rightChildNode.combinedCost;
                if (smallerChildCost > rightChildCost) {
                    smallerChild++;
                    smallerChildNode = rightChildNode;
                    smallerChildCost = rightChildCost;
                }
            }

            if (cost <= smallerChildCost) {
                break;
            }

            array[index] = smallerChildNode;
            array[smallerChild] = val;

            val.heapPosition = smallerChild;
            smallerChildNode.heapPosition = index;

            index = smallerChild;
            smallerChild <<= 1;
            if (smallerChild > size) {
                break;
            }
        }

        return result.value;
    }
}
