/*
 * Sends four integer caps and a broadcast flag as four ints followed by one boolean. The caps line
 * up with ServerConfigSchema's width, height, fps and bitrate limits.
 */
package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

/** Server enforced caps that the client should respect (server -> client). */
public record SettingsSyncS2C(
        int maxWidth, int maxHeight, int maxFps, int maxBitrateKbps, boolean broadcastAllowed) {
    public byte[] encode() {
        return Codec.writeBytes(
                out -> {
                    out.writeInt(maxWidth);
                    out.writeInt(maxHeight);
                    out.writeInt(maxFps);
                    out.writeInt(maxBitrateKbps);
                    out.writeBoolean(broadcastAllowed);
                });
    }

    public static SettingsSyncS2C decode(byte[] bytes) {
        // Java evaluates constructor arguments left to right, so the reads consume the fields in
        // declaration order. Reordering the record components would break compatibility with
        // already-encoded data.
        return Codec.readBytes(
                bytes,
                in -> new SettingsSyncS2C(
                        in.readInt(),
                        in.readInt(),
                        in.readInt(),
                        in.readInt(),
                        in.readBoolean()));
    }
}
