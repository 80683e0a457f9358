// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes NBT in the game's binary form (root compound with an empty name), optionally gzipped. */
public final class NbtIo {
    /** write(tag, out) */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.m_6434_(out);
    }

    /** read(in) */
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte type = in.readByte();
        // The stub rejects a root that is not a compound before it reads the name or payload. The
        // game reads the whole unnamed tag first and then throws this same IOException.
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return CompoundTag.read(in, 0);
    }

    /** writeCompressed(tag, stream) */
    public static void m_128947_(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        m_128941_(tag, out);
        out.close();
    }

    /** readCompressed(stream) */
    public static CompoundTag m_128939_(InputStream stream) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return m_128928_(in);
        }
    }

    /** writeCompressed(tag, file) */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            m_128947_(tag, out);
        }
    }

    /** readCompressed(file) */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return m_128939_(in);
        }
    }

    static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        return switch (type) {
            case Tag.TAG_COMPOUND -> CompoundTag.read(in, depth);
            case Tag.TAG_LIST -> ListTag.read(in, depth);
            default -> ValueTag.read(type, in);
        };
    }
}
