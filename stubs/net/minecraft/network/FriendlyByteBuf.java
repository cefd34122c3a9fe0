// Stand-in for Minecraft's FriendlyByteBuf: a growable big-endian byte buffer with the game's read/write helpers.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/**
 * Owns a growing array instead of wrapping a Netty ByteBuf like Minecraft's class, so it has no
 * capacity limit and no reference counting.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    private byte[] data = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
    }

    // ---- raw access ----

    private void ensureWritable(int count) {
        if (writerIndex + count > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + count));
        }
    }

    private void checkReadable(int count) {
        if (readerIndex + count > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + count
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }

    private void put(long value, int bytes) {
        ensureWritable(bytes);
        for (int i = bytes - 1; i >= 0; i--) {
            data[writerIndex++] = (byte) (value >>> (8 * i));
        }
    }

    private long peek(int index, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (data[index + i] & 0xFFL);
        }
        return value;
    }

    private long take(int bytes) {
        checkReadable(bytes);
        long value = peek(readerIndex, bytes);
        readerIndex += bytes;
        return value;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public boolean isReadable() {
        return writerIndex > readerIndex;
    }

    public int readerIndex() {
        return readerIndex;
    }

    /** The int at an absolute index, without moving the reader index. */
    public int getInt(int index) {
        if (index < 0 || index + 4 > writerIndex) {
            throw new IndexOutOfBoundsException("index: " + index + ", length: 4 (writerIndex " + writerIndex + ")");
        }
        return (int) peek(index, 4);
    }

    public FriendlyByteBuf skipBytes(int length) {
        checkReadable(length);
        readerIndex += length;
        return this;
    }

    // ---- fixed-size values ----

    public FriendlyByteBuf writeBoolean(boolean value) {
        put(value ? 1 : 0, 1);
        return this;
    }

    public boolean readBoolean() {
        return take(1) != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        put(value, 4);
        return this;
    }

    public int readInt() {
        return (int) take(4);
    }

    public FriendlyByteBuf writeLong(long value) {
        put(value, 8);
        return this;
    }

    public long readLong() {
        return take(8);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToRawIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToRawLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    // ---- variable-length values ----

    /** 7 bits per byte, low bits first, high bit set while more bytes follow (at most 5 bytes). */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            put((value & 0x7F) | 0x80, 1);
            value >>>= 7;
        }
        put(value, 1);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // IllegalStateException here, while Minecraft throws a plain RuntimeException; a
            // RuntimeException handler catches both.
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            int b = (int) take(1);
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** 7 bits per byte, low bits first, high bit set while more bytes follow (at most 10 bytes). */
    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0L) {
            put((value & 0x7FL) | 0x80L, 1);
            value >>>= 7;
        }
        put(value, 1);
        return this;
    }

    public long readVarLong() {
        long value = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            long b = take(1);
            value |= (b & 0x7FL) << shift;
            if ((b & 0x80L) == 0L) {
                return value;
            }
        }
    }

    // ---- strings and objects ----

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    /** A VarInt byte count then UTF-8 bytes; the string may have at most maxLength chars. */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        // Throws IllegalStateException; Minecraft throws Netty's EncoderException here.
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Throws IllegalStateException for both bounds; Minecraft throws Netty's DecoderException
        // with separate messages for negative and oversized lengths.
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is not valid: " + length);
        }
        // A short buffer gives IndexOutOfBoundsException here; Minecraft checks first and throws
        // DecoderException.
        checkReadable(length);
        String value = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        // Also a DecoderException in Minecraft.
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        writeLong(value.getMostSignificantBits());
        return writeLong(value.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }
}
