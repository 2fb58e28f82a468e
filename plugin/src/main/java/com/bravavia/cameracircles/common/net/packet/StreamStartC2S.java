/*
 * Client request to start broadcasting, serialized as width, height and fps ints in declaration
 * order. decode relies on left-to-right argument evaluation to read them back in that order.
 */
package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

public record StreamStartC2S(int width, int height, int fps) {
    public byte[] encode() {
        return Codec.writeBytes(
                out -> {
                    out.writeInt(width);
                    out.writeInt(height);
                    out.writeInt(fps);
                });
    }

    public static StreamStartC2S decode(byte[] bytes) {
        return Codec.readBytes(
                bytes,
                in -> new StreamStartC2S(
                        in.readInt(),
                        in.readInt(),
                        in.readInt()));
    }
}
