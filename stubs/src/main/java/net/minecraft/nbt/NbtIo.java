// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The stand-in's own binary form: each tag is its type id and its value; a compound is its
 * entries (type, key, value) ended by a 0; a list is its size and its tags. Files and streams are
 * gzip-compressed, so a file written by one form reads back with the other.
 */
public class NbtIo {
    protected NbtIo() {
    }

    public static CompoundTag m_128937_(File p0) throws IOException {
        try (InputStream in = new FileInputStream(p0)) {
            return m_128939_(in);
        }
    }

    public static CompoundTag m_128939_(InputStream p0) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(p0)))) {
            return readFrom(in);
        }
    }

    public static void m_128944_(CompoundTag p0, File p1) throws IOException {
        try (OutputStream out = new FileOutputStream(p1)) {
            m_128947_(p0, out);
        }
    }

    public static void m_128947_(CompoundTag p0, OutputStream p1) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(p1)))) {
            writeTo(p0, out);
        }
    }

    /** Host-side: writes a compound uncompressed (FriendlyByteBuf uses it). */
    public static void writeTo(CompoundTag tag, DataOutput out) throws IOException {
        // Only the type byte comes before the root here; Minecraft's format also writes a name for
        // the root, an empty string, so its files and packets do not read back with this class.
        out.writeByte(ValueTag.COMPOUND);
        writeValue(tag, out);
    }

    /** Host-side: reads a compound written by writeTo. */
    public static CompoundTag readFrom(DataInput in) throws IOException {
        int type = in.readByte();
        if (type != ValueTag.COMPOUND) {
            throw new IOException("Root tag must be a compound, found type " + type);
        }
        return (CompoundTag) readValue(type, in, 0);
    }

    private static void writeValue(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                Tag value = compound.m_128423_(key);
                out.writeByte(ValueTag.typeOf(value));
                // Keys and string values get a 4-byte length and standard UTF-8 bytes, where
                // Minecraft's format uses DataOutput.writeUTF, with a 2-byte length and modified
                // UTF-8.
                writeString(key, out);
                writeValue(value, out);
            }
            out.writeByte(0);
        } else if (tag instanceof ListTag list) {
            // A list writes its size and then a type byte before each element, where Minecraft's
            // format writes the element type once, ahead of the size.
            out.writeInt(list.size());
            for (Tag element : list) {
                out.writeByte(ValueTag.typeOf(element));
                writeValue(element, out);
            }
        } else if (tag instanceof StringTag string) {
            writeString(string.m_7916_(), out);
        } else if (tag instanceof ValueTag value) {
            switch (value.type) {
                case ValueTag.BYTE -> out.writeByte((Byte) value.value);
                case ValueTag.SHORT -> out.writeShort((Short) value.value);
                case ValueTag.INT -> out.writeInt((Integer) value.value);
                case ValueTag.LONG -> out.writeLong((Long) value.value);
                case ValueTag.FLOAT -> out.writeFloat((Float) value.value);
                case ValueTag.DOUBLE -> out.writeDouble((Double) value.value);
                case ValueTag.BYTE_ARRAY -> {
                    byte[] bytes = (byte[]) value.value;
                    out.writeInt(bytes.length);
                    out.write(bytes);
                }
                case ValueTag.INT_ARRAY -> {
                    int[] ints = (int[]) value.value;
                    out.writeInt(ints.length);
                    for (int i : ints) {
                        out.writeInt(i);
                    }
                }
                default -> throw new IOException("Unknown tag type " + value.type);
            }
        } else {
            throw new IOException("Unknown tag " + tag);
        }
    }

    private static Tag readValue(int type, DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (type) {
            case ValueTag.COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (int entryType = in.readByte(); entryType != 0; entryType = in.readByte()) {
                    String key = readString(in);
                    compound.m_128365_(key, readValue(entryType, in, depth + 1));
                }
                return compound;
            }
            case ValueTag.LIST: {
                ListTag list = new ListTag();
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in.readByte(), in, depth + 1));
                }
                return list;
            }
            case ValueTag.STRING:
                return StringTag.m_129297_(readString(in));
            case ValueTag.BYTE:
                return new ValueTag(type, in.readByte());
            case ValueTag.SHORT:
                return new ValueTag(type, in.readShort());
            case ValueTag.INT:
                return new ValueTag(type, in.readInt());
            case ValueTag.LONG:
                return new ValueTag(type, in.readLong());
            case ValueTag.FLOAT:
                return new ValueTag(type, in.readFloat());
            case ValueTag.DOUBLE:
                return new ValueTag(type, in.readDouble());
            case ValueTag.BYTE_ARRAY: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new ValueTag(type, bytes);
            }
            case ValueTag.INT_ARRAY: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return new ValueTag(type, ints);
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }

    private static void writeString(String text, DataOutput out) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative string length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
