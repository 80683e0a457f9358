// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A named map of tags. */
public class CompoundTag implements Tag {
    /**
     * A LinkedHashMap keeps insertion order, so writing and toString list keys in the order they
     * were put; the game's CompoundTag holds a HashMap, whose order need not match.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    /** put */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    /** getTagType: 0 when absent */
    public byte m_128435_(String key) {
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.m_7060_();
    }

    /** contains(key) */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(key, type); type 99 means any number */
    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) return true;
        if (type != TAG_ANY_NUMERIC) return false;
        return actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    private void value(String key, byte id, Object value) {
        tags.put(key, new ValueTag(id, value));
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v && v.numeric() ? v.number() : 0;
    }

    /** putByte */
    public void m_128344_(String key, byte v) { value(key, TAG_BYTE, v); }
    /** putInt */
    public void m_128405_(String key, int v) { value(key, TAG_INT, v); }
    /** putString */
    public void m_128359_(String key, String v) { value(key, TAG_STRING, java.util.Objects.requireNonNull(v)); }
    /** putByteArray */
    public void m_128382_(String key, byte[] v) { value(key, TAG_BYTE_ARRAY, v); }
    /** putIntArray */
    public void m_128385_(String key, int[] v) { value(key, TAG_INT_ARRAY, v); }
    /** putBoolean (a byte 0/1) */
    public void m_128379_(String key, boolean v) { value(key, TAG_BYTE, (byte) (v ? 1 : 0)); }

    /** putUUID: an int array of four */
    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof ValueTag v && v.m_7060_() == TAG_INT_ARRAY && ((int[]) v.value()).length == 4;
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        int[] a = (int[]) ((ValueTag) tags.get(key)).value();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** getByte */
    public byte m_128445_(String key) { return number(key).byteValue(); }
    /** getInt */
    public int m_128451_(String key) { return number(key).intValue(); }
    /** getBoolean */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    /** getString: "" when absent or not a string */
    public String m_128461_(String key) {
        return tags.get(key) instanceof ValueTag v && v.m_7060_() == TAG_STRING ? (String) v.value() : "";
    }

    /** getByteArray */
    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ValueTag v && v.m_7060_() == TAG_BYTE_ARRAY ? (byte[]) v.value() : new byte[0];
    }

    /** getCompound: a new empty one when absent */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList(key, elementType): an empty list when absent or of another element type */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) return list;
        return new ListTag();
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(TAG_END);
    }

    static CompoundTag read(DataInput in, int depth) throws IOException {
        // Too deep a tag throws IOException here, where the game throws a RuntimeException; this
        // stub also counts no bytes read, while the game's reader charges each tag against an
        // NbtAccounter size limit.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        CompoundTag tag = new CompoundTag();
        byte type;
        while ((type = in.readByte()) != TAG_END) {
            String key = in.readUTF();
            tag.tags.put(key, NbtIo.readPayload(type, in, depth + 1));
        }
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (out.length() > 1) out.append(',');
            // Keys are written bare here, while the game's string form quotes keys that are not
            // plain identifiers.
            out.append(e.getKey()).append(':').append(e.getValue());
        }
        return out.append('}').toString();
    }
}
