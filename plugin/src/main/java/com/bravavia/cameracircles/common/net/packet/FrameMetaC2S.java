/*
 * Wire form of a frame header: three ints (frame id, chunk count, byte total) followed by a long
 * timestamp, written and read in the same order. These fields match the arguments of
 * FrameAssembler.beginFrame.
 */
package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

/** Starts a new frame; provides total size and chunk count (client -> server). */
public record FrameMetaC2S(int frameId, int totalChunks, int totalBytes, long timestampMs) {
    public byte[] encode() {
        return Codec.writeBytes(
                out -> {
                    out.writeInt(frameId);
                    out.writeInt(totalChunks);
                    out.writeInt(totalBytes);
                    out.writeLong(timestampMs);
                });
    }

    public static FrameMetaC2S decode(byte[] bytes) {
        return Codec.readBytes(
                bytes,
                in -> new FrameMetaC2S(
                        in.readInt(), in.readInt(), in.readInt(), in.readLong()));
    }
}
