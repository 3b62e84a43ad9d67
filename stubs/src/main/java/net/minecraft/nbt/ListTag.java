// Stands in for the host's ListTag.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) {
            return false;
        }
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!setTag(index, tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!addTag(index, tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    public boolean setTag(int index, Tag tag) {
        if (!accepts(tag)) {
            return false;
        }
        list.set(index, tag);
        return true;
    }

    public boolean addTag(int index, Tag tag) {
        if (!accepts(tag)) {
            return false;
        }
        list.add(index, tag);
        return true;
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag) {
            return tag;
        }
        return new CompoundTag();
    }

    public ListTag getList(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof ListTag tag) {
            return tag;
        }
        return new ListTag();
    }

    public short getShort(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ShortTag tag ? tag.getAsShort() : 0;
    }

    public int getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag ? tag.getAsInt() : 0;
    }

    public long getLong(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof LongTag tag ? tag.getAsLong() : 0L;
    }

    public int[] getIntArray(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntArrayTag tag ? tag.getAsArray() : new int[0];
    }

    public long[] getLongArray(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof LongArrayTag tag ? tag.getAsArray() : new long[0];
    }

    public double getDouble(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0.0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag tag ? tag.getAsFloat() : 0.0F;
    }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) {
            return "";
        }
        Tag tag = list.get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag tag : list) {
            copy.add(tag.copy());
        }
        return new ListTag(copy, type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            out.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return out.append(']').toString();
    }

    @Override
    public String getAsString() {
        return toString();
    }
}
