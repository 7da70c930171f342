// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep their insertion order here, and NbtIo writes them in that order; Minecraft's
     * CompoundTag holds them in a hash map with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, new Value(TAG_BYTE, (byte) (value ? 1 : 0)));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new Value(TAG_INT, value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new Value(TAG_LONG, value));
    }

    public void m_128350_(String key, float value) {
        tags.put(key, new Value(TAG_FLOAT, value));
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    // A UUID is kept as four ints, most significant first.
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new Value(TAG_INT_ARRAY, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof Value value && value.data instanceof int[] ints && ints.length == 4;
    }

    public UUID m_128342_(String key) {
        if (!m_128403_(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        int[] ints = (int[]) ((Value) tags.get(key)).data;
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        byte id = tag.m_7060_();
        return id == type || type == TAG_ANY_NUMERIC && tag instanceof Value value && value.data instanceof Number;
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.m_7916_() : "";
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == elementType)) return list;
        return new ListTag();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    private Number number(String key) {
        return tags.get(key) instanceof Value value && value.data instanceof Number number ? number : 0;
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /**
     * Gives Java map text such as {flag=1, ids=[1, 2, 3, 4]}, unlike Minecraft, whose SNBT text
     * reads {flag:1b,ids:[I;1,2,3,4]}.
     */
    @Override
    public String toString() {
        return tags.toString();
    }

    // Numbers (byte, int, long, float) and int arrays.
    record Value(byte type, Object data) implements Tag {
        @Override
        public byte m_7060_() {
            return type;
        }

        @Override
        public Tag m_6426_() {
            return data instanceof int[] ints ? new Value(type, ints.clone()) : this;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Value value && value.type == type && Arrays.deepEquals(new Object[]{data}, new Object[]{value.data});
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(new Object[]{data});
        }

        @Override
        public String toString() {
            return data instanceof int[] ints ? Arrays.toString(ints) : String.valueOf(data);
        }
    }
}
