package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

/** Handshake sent by a client, carrying its protocol version. */
public record HelloC2S(int protocolVersion) {
    /**
     * The body is a single int holding the sender's protocol version.
     */
    public byte[] encode() {
        return Codec.writeBytes(out -> out.writeInt(protocolVersion));
    }

    public static HelloC2S decode(byte[] bytes) {
        return Codec.readBytes(bytes, in -> new HelloC2S(in.readInt()));
    }
}
