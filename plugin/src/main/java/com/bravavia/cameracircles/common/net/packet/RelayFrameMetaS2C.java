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
     * The UUID is read into a local before the rest. The layout is FrameMetaC2S with the sender
     * UUID prepended.
     */
    public static RelayFrameMetaS2C decode(byte[] bytes) {
        return Codec.readBytes(
                bytes,
                in -> {
                    UUID sender = Codec.readUUID(in);
                    return new RelayFrameMetaS2C(
                            sender, in.readInt(), in.readInt(), in.readInt(), in.readLong());
                });
    }
}
