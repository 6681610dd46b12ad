// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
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
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes tags in the binary NBT format, gzip-compressed, as .nbt files are. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return m_128939_(in);
        }
    }

    public static CompoundTag m_128939_(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data);
    }

    /** A named root compound: type, empty name, payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.f_178203_);
        out.writeUTF("");
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.f_178203_) throw new IOException("Root tag must be a named compound tag, found type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(type, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag.m_7060_()) {
            case Tag.f_178193_ -> out.writeByte(((NumericTag) tag).m_7063_());
            case Tag.f_178196_ -> out.writeInt(((NumericTag) tag).m_7047_());
            case Tag.f_178197_ -> out.writeLong(((NumericTag) tag).m_7046_());
            case Tag.f_178198_ -> out.writeFloat(((NumericTag) tag).m_7057_());
            case Tag.f_178199_ -> out.writeDouble(((NumericTag) tag).m_7061_());
            case Tag.f_178201_ -> out.writeUTF(tag.m_7916_());
            case Tag.f_178202_ -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.isEmpty() ? 0 : list.get(0).m_7060_());
                out.writeInt(list.size());
                for (Tag t : list) writePayload(t, out);
            }
            case Tag.f_178203_ -> {
                CompoundTag c = (CompoundTag) tag;
                for (String key : c.m_128431_()) {
                    Tag t = c.m_128423_(key);
                    out.writeByte(t.m_7060_());
                    out.writeUTF(key);
                    writePayload(t, out);
                }
                out.writeByte(0);
            }
            case ByteArrayTag.TYPE -> {
                byte[] a = ((ByteArrayTag) tag).bytes();
                out.writeInt(a.length);
                out.write(a);
            }
            case Tag.f_178204_ -> {
                int[] a = ((IntArrayTag) tag).m_128648_();
                out.writeInt(a.length);
                for (int v : a) out.writeInt(v);
            }
            default -> throw new IOException("Cannot write tag type " + tag.m_7060_());
        }
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case Tag.f_178193_:
                return ByteTag.m_128266_(in.readByte());
            case Tag.f_178196_:
                return IntTag.m_128679_(in.readInt());
            case Tag.f_178197_:
                return LongTag.m_128882_(in.readLong());
            case Tag.f_178198_:
                return FloatTag.m_128566_(in.readFloat());
            case Tag.f_178199_:
                return DoubleTag.m_128500_(in.readDouble());
            case Tag.f_178201_:
                return StringTag.m_129297_(in.readUTF());
            case Tag.f_178202_: {
                byte elem = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in, depth + 1));
                return list;
            }
            case Tag.f_178203_: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != 0) {
                    String key = in.readUTF();
                    c.m_128365_(key, readPayload(t, in, depth + 1));
                }
                return c;
            }
            case ByteArrayTag.TYPE: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.f_178204_: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            // Short tags (type 2) and long arrays (type 12) end here and fail with an IOException,
            // while the game's reader reads them, as it does every NBT tag type.
            default:
                throw new IOException("Unsupported tag type " + type);
        }
    }
}
