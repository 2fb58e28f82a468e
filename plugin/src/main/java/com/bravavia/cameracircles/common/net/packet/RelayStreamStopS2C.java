package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

import java.util.UUID;

/** Notifies a client that a stream has ended (server -> client). */
public record RelayStreamStopS2C(UUID senderId) {
    /**
     * The body is only the UUID of the sender whose stream ended.
     */
    public byte[] encode() {
        return Codec.writeBytes(out -> Codec.writeUUID(out, senderId));
    }

    public static RelayStreamStopS2C decode(byte[] bytes) {
        return Codec.readBytes(bytes, in -> new RelayStreamStopS2C(Codec.readUUID(in)));
    }
}
