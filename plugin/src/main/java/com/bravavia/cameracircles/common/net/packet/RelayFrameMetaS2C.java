package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

import java.util.UUID;

/** Starts a new frame; provides total size and chunk count (server -> client). */
public record RelayFrameMetaS2C(
        UUID senderId, int frameId, int totalChunks, int totalBytes, long timestampMs) {
    public byte[] encode() {
        return Codec.writeBytes(
                out -> {
                    Codec.writeUUID(out, senderId);
                    out.writeInt(frameId);
                    out.writeInt(totalChunks);
                    out.writeInt(totalBytes);
                    out.writeLong(timestampMs);
                });
    }

    /**
     * The layout is FrameMetaC2S with the sender UUID prepended.
     */
    public static RelayFrameMetaS2C decode(byte[] bytes) {
        return Codec.readBytes(
                bytes,
                in -> new RelayFrameMetaS2C(
                        Codec.readUUID(in), in.readInt(), in.readInt(), in.readInt(), in.readLong()));
    }
}
