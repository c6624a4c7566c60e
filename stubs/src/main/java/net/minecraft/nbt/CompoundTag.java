// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, so key lists, SNBT text and written bytes follow the order
     * of puts; Minecraft's compound keeps its entries in a hash map and does not keep that order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.isNumber() ? tag.number() : null;
    }

    private int[] uuidArray(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.value instanceof int[] ints && ints.length == 4 ? ints : null;
    }

    /** The UUID stored under the key as an int array of 4, or null. */
    public UUID m_128342_(String p0) {
        int[] a = uuidArray(p0);
        // A missing key, or a tag that is not an int array of 4, gives null in this stub, where
        // Minecraft's getUUID throws instead.
        if (a == null) {
            return null;
        }
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public void m_128344_(String p0, byte p1) {
        tags.put(p0, new ValueTag(ValueTag.BYTE, p1));
    }

    public void m_128347_(String p0, double p1) {
        tags.put(p0, new ValueTag(ValueTag.DOUBLE, p1));
    }

    public void m_128350_(String p0, float p1) {
        tags.put(p0, new ValueTag(ValueTag.FLOAT, p1));
    }

    public void m_128356_(String p0, long p1) {
        tags.put(p0, new ValueTag(ValueTag.LONG, p1));
    }

    public void m_128359_(String p0, String p1) {
        tags.put(p0, StringTag.m_129297_(p1));
    }

    public void m_128362_(String p0, UUID p1) {
        long most = p1.getMostSignificantBits();
        long least = p1.getLeastSignificantBits();
        tags.put(p0, new ValueTag(ValueTag.INT_ARRAY, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /** Puts a tag; returns the tag it replaced, or null. */
    public Tag m_128365_(String p0, Tag p1) {
        if (p1 == null) {
            throw new NullPointerException("Invalid null NBT value with key " + p0);
        }
        return tags.put(p0, p1);
    }

    public void m_128379_(String p0, boolean p1) {
        m_128344_(p0, (byte) (p1 ? 1 : 0));
    }

    public boolean m_128403_(String p0) {
        return uuidArray(p0) != null;
    }

    public void m_128405_(String p0, int p1) {
        tags.put(p0, new ValueTag(ValueTag.INT, p1));
    }

    public Tag m_128423_(String p0) {
        return tags.get(p0);
    }

    /** Whether the key holds a tag of the type id (99: any number). */
    public boolean m_128425_(String p0, int p1) {
        int type = ValueTag.typeOf(tags.get(p0));
        return type == p1 || p1 == ValueTag.ANY_NUMBER && type >= ValueTag.BYTE && type <= ValueTag.DOUBLE;
    }

    public List<String> m_128431_() {
        // This returns a new List copy of the keys, where Minecraft returns the live key Set of
        // its map.
        return new ArrayList<>(tags.keySet());
    }

    /** The list stored under the key if its elements have the type id, else a new empty list. */
    public ListTag m_128437_(String p0, int p1) {
        if (tags.get(p0) instanceof ListTag list && (list.isEmpty() || ValueTag.typeOf(list.get(0)) == p1)) {
            return list;
        }
        return new ListTag();
    }

    public boolean m_128441_(String p0) {
        return tags.containsKey(p0);
    }

    public byte m_128445_(String p0) {
        Number n = number(p0);
        return n == null ? 0 : n.byteValue();
    }

    public int m_128451_(String p0) {
        Number n = number(p0);
        return n == null ? 0 : n.intValue();
    }

    public long m_128454_(String p0) {
        Number n = number(p0);
        return n == null ? 0L : n.longValue();
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    public float m_128457_(String p0) {
        Number n = number(p0);
        return n == null ? 0.0F : n.floatValue();
    }

    public double m_128459_(String p0) {
        Number n = number(p0);
        return n == null ? 0.0D : n.doubleValue();
    }

    public String m_128461_(String p0) {
        return tags.get(p0) instanceof StringTag tag ? tag.m_7916_() : "";
    }

    /** The compound stored under the key, or a new empty one. */
    public CompoundTag m_128469_(String p0) {
        return tags.get(p0) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public boolean m_128471_(String p0) {
        return m_128445_(p0) != 0;
    }

    public void m_128473_(String p0) {
        tags.remove(p0);
    }

    /** A deep copy. */
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, ValueTag.copy(tag)));
        return copy;
    }

    public String m_7916_() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((key, tag) -> out.append(out.length() > 1 ? "," : "").append(ValueTag.key(key)).append(':').append(tag));
        return out.append('}').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
