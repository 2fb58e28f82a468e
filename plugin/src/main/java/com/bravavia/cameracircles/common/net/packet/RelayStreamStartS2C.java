/*
 * Encodes a stream announcement as the sender UUID followed by width, height and fps ints, and
 * decodes them in the same order. The three ints mirror StreamStartC2S, with the UUID naming whose
 * stream it is.
 */
package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

import java.util.UUID;

/** Notifies a client that a viewable stream exists (server -> client). */
public record RelayStreamStartS2C(UUID senderId, int width, int height, int fps) {
    public byte[] encode() {
        return Codec.writeBytes(
                out -> {
                    Codec.writeUUID(out, senderId);
                    out.writeInt(width);
                    out.writeInt(height);
                    out.writeInt(fps);
                });
    }

    public static RelayStreamStartS2C decode(byte[] bytes) {
        return Codec.readBytes(
                bytes,
                in -> new RelayStreamStartS2C(
                        Codec.readUUID(in), in.readInt(), in.readInt(), in.readInt()));
    }
}
