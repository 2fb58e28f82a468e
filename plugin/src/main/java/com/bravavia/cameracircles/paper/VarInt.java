/*
 * Encodes and decodes little-endian base-128 integers and uses them as a length prefix. frame
 * prepends the body length. unwrap reads that length back and copies exactly that many following
 * bytes, ignoring anything after them.
 */
package com.bravavia.cameracircles.paper;

/** LEB128 helpers for plugin-message framing. */
public final class VarInt {

    private VarInt() {
    }

    public record Read(int value, int bytes) {
    }

    public static Read read(byte[] buf, int offset) {
        int value = 0;
        int shift = 0;
        int i = offset;
        while (true) {
            if (i >= buf.length) throw new IllegalArgumentException("VarInt truncated");
            byte b = buf[i++];
            // Each byte adds its low seven bits, least significant group first, and a clear high
            // bit ends the number. For example, bytes 0xAC 0x02 give 0x2C + (2<<7) = 300.
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return new Read(value, i - offset);
            shift += 7;
            // After five bytes the value cannot fit in an int.
            if (shift >= 35) throw new IllegalArgumentException("VarInt too long");
        }
    }

    public static byte[] write(int value) {
        byte[] tmp = new byte[5];
        int n = 0;
        int v = value;
        // The unsigned shift lets negative values terminate too, using all five bytes.
        while ((v & ~0x7F) != 0) {
            tmp[n++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        tmp[n++] = (byte) v;
        byte[] out = new byte[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    /** Strips the leading VarInt length prefix from a framed message. */
    public static byte[] unwrap(byte[] framed) {
        Read r = read(framed, 0);
        int len = r.value();
        // Rejects a negative length or one that would read past the array.
        if (len < 0 || len > framed.length - r.bytes()) {
            throw new IllegalArgumentException("Framed body length invalid: " + len);
        }
        byte[] out = new byte[len];
        System.arraycopy(framed, r.bytes(), out, 0, len);
        return out;
    }

    /** Prefixes a body with its VarInt length. */
    public static byte[] frame(byte[] body) {
        byte[] header = write(body.length);
        byte[] out = new byte[header.length + body.length];
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(body, 0, out, header.length, body.length);
        return out;
    }
}
