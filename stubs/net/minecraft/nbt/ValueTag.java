// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Plain: one class for the primitive, string and array tags; the type id tells which. */
public final class ValueTag implements Tag {
    private final byte id;
    private final Object value;

    public ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    public Object value() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    public boolean numeric() {
        return id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public Number number() {
        return numeric() ? (Number) value : 0;
    }

    @Override
    public Tag m_6426_() {
        Object copy = value;
        if (value instanceof byte[] b) copy = b.clone();
        else if (value instanceof int[] i) copy = i.clone();
        else if (value instanceof long[] l) copy = l.clone();
        return new ValueTag(id, copy);
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte((Byte) value);
            case TAG_SHORT -> out.writeShort((Short) value);
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_FLOAT -> out.writeFloat((Float) value);
            case TAG_DOUBLE -> out.writeDouble((Double) value);
            case TAG_STRING -> out.writeUTF((String) value);
            case TAG_BYTE_ARRAY -> { byte[] b = (byte[]) value; out.writeInt(b.length); out.write(b); }
            case TAG_INT_ARRAY -> { int[] a = (int[]) value; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            case TAG_LONG_ARRAY -> { long[] a = (long[]) value; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
            default -> throw new IOException("Not a value tag: " + id);
        }
    }

    static ValueTag read(byte id, DataInput in) throws IOException {
        return switch (id) {
            case TAG_BYTE -> new ValueTag(id, in.readByte());
            case TAG_SHORT -> new ValueTag(id, in.readShort());
            case TAG_INT -> new ValueTag(id, in.readInt());
            case TAG_LONG -> new ValueTag(id, in.readLong());
            case TAG_FLOAT -> new ValueTag(id, in.readFloat());
            case TAG_DOUBLE -> new ValueTag(id, in.readDouble());
            case TAG_STRING -> new ValueTag(id, in.readUTF());
            case TAG_BYTE_ARRAY -> { byte[] b = new byte[length(in)]; in.readFully(b); yield new ValueTag(id, b); }
            case TAG_INT_ARRAY -> { int[] a = new int[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); yield new ValueTag(id, a); }
            case TAG_LONG_ARRAY -> { long[] a = new long[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); yield new ValueTag(id, a); }
            default -> throw new IOException("Unknown tag type " + id);
        };
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        // Lengths above 16,777,216 are refused here; the game's array tags set no such fixed cap
        // when read.
        if (n < 0 || n > (1 << 24)) throw new IOException("Bad array length " + n);
        return n;
    }

    @Override
    public boolean equals(Object o) {
        // Float and double values compare through Float.equals and Double.equals here, so NaN
        // equals NaN and 0.0 differs from -0.0, while the game's float and double tags compare
        // with ==.
        return o instanceof ValueTag t && t.id == id && Arrays.deepEquals(new Object[] {value}, new Object[] {t.value});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {value}) * 31 + id;
    }

    @Override
    public String toString() {
        if (value instanceof byte[] b) return Arrays.toString(b);
        if (value instanceof int[] a) return Arrays.toString(a);
        if (value instanceof long[] a) return Arrays.toString(a);
        if (value instanceof String s) return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        // Numbers print bare here, while the game's SNBT text adds type suffixes, so a byte 1
        // shows as 1b there; arrays print as Java lists, not in the game's [I;...] form.
        return String.valueOf(value);
    }
}
