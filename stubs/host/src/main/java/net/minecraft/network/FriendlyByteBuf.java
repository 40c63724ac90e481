// Stand-in for Minecraft's FriendlyByteBuf (the game isn't available here): a growable byte buffer with reader and writer
// indices, big-endian like the game's, with VarInt, UTF-8 strings, UUIDs and ids.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private byte[] data = new byte[64];
    private int readerIndex, writerIndex;

    /**
     * The game's FriendlyByteBuf has no such constructor: it wraps a Netty ByteBuf given to it.
     * Here the bytes live in this object's own growing array.
     */
    public FriendlyByteBuf() {}

    public int readableBytes() { return writerIndex - readerIndex; }
    public boolean isReadable() { return readableBytes() > 0; }

    private void ensure(int n) { if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n)); }
    private int take(int n) {
        if (readableBytes() < n) throw new IndexOutOfBoundsException("Need " + n + " bytes, " + readableBytes() + " readable");
        int at = readerIndex;
        readerIndex += n;
        return at;
    }
    private long readBig(int n) {
        int at = take(n);
        long v = 0;
        for (int i = 0; i < n; i++) v = v << 8 | (data[at + i] & 0xFF);
        return v;
    }
    private FriendlyByteBuf writeBig(long v, int n) {
        ensure(n);
        for (int i = n - 1; i >= 0; i--) data[writerIndex++] = (byte) (v >>> (8 * i));
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeByte(int v) { return writeBig(v, 1); }
    public byte readByte() { return (byte) readBig(1); }
    public short readUnsignedByte() { return (short) readBig(1); }
    public FriendlyByteBuf writeShort(int v) { return writeBig(v, 2); }
    public short readShort() { return (short) readBig(2); }
    public FriendlyByteBuf writeInt(int v) { return writeBig(v, 4); }
    public int readInt() { return (int) readBig(4); }
    public FriendlyByteBuf writeLong(long v) { return writeBig(v, 8); }
    public long readLong() { return readBig(8); }
    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }
    /**
     * This returns a copied byte array, whereas Netty's readBytes(int) returns a new ByteBuf.
     */
    public byte[] readBytes(int n) { int at = take(n); return Arrays.copyOfRange(data, at, at + n); }

    /** 7 bits a byte, low group first, high bit set while more follow. */
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
    public int readVarInt() {
        int v = 0, shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            b = readByte();
            v |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return v;
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // The game throws Netty's EncoderException for these length limits. This code throws
        // IllegalArgumentException, so a catch for one misses the other.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        return writeVarInt(bytes.length).writeBytes(bytes);
    }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) {
        int n = readVarInt();
        // The game throws Netty's DecoderException for these read checks rather than
        // IllegalStateException.
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID id) { return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
}
