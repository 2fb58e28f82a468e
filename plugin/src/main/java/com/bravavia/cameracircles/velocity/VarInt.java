package com.bravavia.cameracircles.velocity;

/**
 * Small VarInt helpers for Velocity plugin messaging.
 *
 * <p>Wire layout produced by {@link #frame(byte[])}:
 * <pre>
 *   [1..N bytes VarInt length] [body bytes]
 * </pre>
 * {@link #unwrap(byte[])} accepts that layout and returns the body.
 */
public final class VarInt {
    private VarInt() {}

    /** Result of {@link #read(byte[], int)}: parsed value plus the byte width. */
    public record Read(int value, int bytes) {}

    /**
     * Reads 7 bits per byte, lowest group first, while the high bit is set. Running off the buffer
     * throws rather than returning a partial value.
     */
    public static Read read(byte[] buf, int offset) {
        int value = 0;
        int shift = 0;
        int i = offset;
        while (true) {
            if (i >= buf.length) throw new IllegalArgumentException("VarInt truncated");
            byte b = buf[i++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
            if (shift >= 35) throw new IllegalArgumentException("VarInt too long");
        }
        return new Read(value, i - offset);
    }

    /**
     * Unsigned shift, so a negative value always takes the full 5 bytes. Example: 300 encodes as
     * 0xAC 0x02.
     */
    public static byte[] write(int value) {
        byte[] tmp = new byte[5];
        int n = 0;
        int v = value;
        while ((v & ~0x7F) != 0) {
            tmp[n++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        tmp[n++] = (byte) v;
        byte[] out = new byte[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    /**
     * Output is the VarInt of body.length followed by the body. An empty body gives the single
     * byte 0x00.
     */
    public static byte[] frame(byte[] body) {
        byte[] header = write(body.length);
        byte[] out = new byte[header.length + body.length];
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(body, 0, out, header.length, body.length);
        return out;
    }

    /**
     * Strip a leading VarInt length and return the body bytes. The header
     * length is validated against the trailing byte count; an exception is
     * thrown if the framed buffer is too small.
     */
    public static byte[] unwrap(byte[] framed) {
        // Any bytes after the declared body are ignored. A negative or oversized length throws,
        // and callers treat that as a malformed message.
        Read r = read(framed, 0);
        int len = r.value();
        if (len < 0 || len > framed.length - r.bytes()) {
            throw new IllegalArgumentException("Framed body length invalid: " + len);
        }
        byte[] out = new byte[len];
        System.arraycopy(framed, r.bytes(), out, 0, len);
        return out;
    }
}
