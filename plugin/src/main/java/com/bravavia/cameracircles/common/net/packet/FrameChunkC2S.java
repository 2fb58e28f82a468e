/*
 * Serializes one chunk as frame id, chunk index and a length-delimited byte field through the
 * Codec helpers. decode reads the fields back in exactly the order encode writes them.
 */
package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

/** One chunk of a JPEG frame (client -> server). */
public record FrameChunkC2S(int frameId, int chunkIndex, byte[] payload) {
    public byte[] encode() {
        return Codec.writeBytes(
                out -> {
                    out.writeInt(frameId);
                    out.writeInt(chunkIndex);
                    Codec.writeBytesField(out, payload);
                });
    }

    public static FrameChunkC2S decode(byte[] bytes) {
        return Codec.readBytes(
                bytes,
                in -> new FrameChunkC2S(in.readInt(), in.readInt(), Codec.readBytesField(in)));
    }
}
