// Stand-in for Minecraft 1.20.1's NBT file io: tags written as typed binary, gzip-compressed.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    /**
     * Writes the root compound's entries with no leading type byte and name, unlike Minecraft,
     * whose compressed files start with a type 10 byte and an empty name, so the two formats do
     * not read each other's files.
     */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            write(tag, out);
        }
    }

    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) {
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    private static void write(Tag tag, DataOutputStream out) throws IOException {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                Tag child = compound.m_128423_(key);
                out.writeByte(child.m_7060_());
                out.writeUTF(key);
                write(child, out);
            }
            out.writeByte(0);
        } else if (tag instanceof ListTag list) {
            out.writeByte(list.isEmpty() ? 0 : list.elementType());
            out.writeInt(list.size());
            for (Tag child : list) write(child, out);
        } else if (tag instanceof StringTag string) {
            // A string is an int byte count followed by standard UTF-8, while Minecraft writes
            // strings with writeUTF, which uses a two-byte length and modified UTF-8.
            byte[] bytes = string.m_7916_().getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (tag instanceof CompoundTag.Value value) {
            switch (value.type()) {
                case Tag.TAG_BYTE -> out.writeByte(((Number) value.data()).byteValue());
                case Tag.TAG_INT -> out.writeInt(((Number) value.data()).intValue());
                case Tag.TAG_LONG -> out.writeLong(((Number) value.data()).longValue());
                case Tag.TAG_FLOAT -> out.writeFloat(((Number) value.data()).floatValue());
                case Tag.TAG_INT_ARRAY -> {
                    int[] ints = (int[]) value.data();
                    out.writeInt(ints.length);
                    for (int i : ints) out.writeInt(i);
                }
                default -> throw new IOException("Unknown tag type " + value.type());
            }
        }
    }

    private static Tag read(byte type, DataInputStream in) throws IOException {
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                byte childType;
                while ((childType = in.readByte()) != 0) {
                    String key = in.readUTF();
                    compound.m_128365_(key, read(childType, in));
                }
                return compound;
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(elementType, in));
                return list;
            }
            case Tag.TAG_STRING -> {
                return StringTag.m_129297_(new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8));
            }
            case Tag.TAG_BYTE -> {
                return new CompoundTag.Value(type, in.readByte());
            }
            case Tag.TAG_INT -> {
                return new CompoundTag.Value(type, in.readInt());
            }
            case Tag.TAG_LONG -> {
                return new CompoundTag.Value(type, in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                return new CompoundTag.Value(type, in.readFloat());
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return new CompoundTag.Value(type, ints);
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }
}
