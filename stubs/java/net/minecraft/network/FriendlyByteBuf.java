// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("No bytes left to read");
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] data) {
        for (byte b : data) writeByte(b);
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) writeByte((int) (value >>> shift));
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = value << 8 | readByte() & 0xFF;
        return value;
    }

    // Seven bits per byte, low bits first; the high bit marks that more bytes follow.
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt longer than 5 bytes");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf m_130077_(UUID value) {
        writeLong(value.getMostSignificantBits());
        return writeLong(value.getLeastSignificantBits());
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf m_130087_(byte[] data) {
        m_130130_(data.length);
        return writeBytes(data);
    }

    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        // Throws IllegalStateException here, where Minecraft throws Netty's DecoderException for
        // an over-long byte array.
        if (length < 0 || length > maxLength) throw new IllegalStateException("Byte array of " + length + " bytes is over the limit of " + maxLength);
        if (length > readableBytes()) throw new IndexOutOfBoundsException("Byte array of " + length + " bytes runs past the end of the buffer");
        byte[] data = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return data;
    }

    public FriendlyByteBuf m_130070_(String value) {
        return m_130072_(value, DEFAULT_MAX_STRING_LENGTH);
    }

    // Limits count characters; the UTF-8 form may take up to three bytes each.
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        // Both limits throw IllegalArgumentException here; Minecraft throws Netty's
        // EncoderException.
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String of " + value.length() + " characters is over the limit of " + maxLength);
        }
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > maxLength * 3) {
            throw new IllegalArgumentException("String of " + utf8.length + " UTF-8 bytes is over the limit of " + maxLength * 3);
        }
        return m_130087_(utf8);
    }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        // These limits throw IllegalStateException here; Minecraft throws Netty's DecoderException
        // for them.
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("Encoded string of " + length + " bytes is over the limit of " + maxLength * 3);
        }
        if (length > readableBytes()) throw new IndexOutOfBoundsException("String of " + length + " bytes runs past the end of the buffer");
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("String of " + value.length() + " characters is over the limit of " + maxLength);
        }
        return value;
    }
}
