// Stand-in for Minecraft's FriendlyByteBuf: a plain growable byte buffer with VarInts.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data;
    private int readIndex;
    private int writeIndex;

    /** An empty buffer to write into. */
    public FriendlyByteBuf() { this.data = new byte[64]; }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writeIndex = bytes.length;
    }

    public int readableBytes() { return writeIndex - readIndex; }

    /** The bytes written and not yet read. */
    public byte[] toByteArray() { return Arrays.copyOfRange(data, readIndex, writeIndex); }

    public FriendlyByteBuf writeByte(int b) {
        if (writeIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writeIndex++] = (byte) b;
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public byte readByte() {
        if (readIndex >= writeIndex) throw new IndexOutOfBoundsException("No byte left to read");
        return data[readIndex++];
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        if (into.length > readableBytes()) {
            throw new IndexOutOfBoundsException("Need " + into.length + " bytes, " + readableBytes() + " left");
        }
        System.arraycopy(data, readIndex, into, 0, into.length);
        readIndex += into.length;
        return this;
    }

    /** 7 bits per byte, low group first, high bit set while more follow. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }
}
