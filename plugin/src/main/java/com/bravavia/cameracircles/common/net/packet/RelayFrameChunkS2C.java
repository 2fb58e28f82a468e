/*
 * Carries the same fields as FrameChunkC2S with the sender UUID written first, so chunks from
 * several senders that reuse frame ids stay distinct. decode must read the fields in exactly the
 * order encode writes them.
 */
package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

import java.util.UUID;

/** One chunk of a JPEG frame (server -> client). */
public record RelayFrameChunkS2C(UUID senderId, int frameId, int chunkIndex, byte[] payload) {
    public byte[] encode() {
        return Codec.writeBytes(
                out -> {
                    Codec.writeUUID(out, senderId);
                    out.writeInt(frameId);
                    out.writeInt(chunkIndex);
                    Codec.writeBytesField(out, payload);
                });
    }

    public static RelayFrameChunkS2C decode(byte[] bytes) {
        return Codec.readBytes(
                bytes,
                in -> new RelayFrameChunkS2C(
                        Codec.readUUID(in), in.readInt(), in.readInt(), Codec.readBytesField(in)));
    }
}
