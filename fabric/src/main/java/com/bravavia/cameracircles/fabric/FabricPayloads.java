/*
 * Ten custom payload types, five client-to-server and five server-to-client, each carrying one
 * opaque byte array that the common packet classes encode and decode. Each record pairs a Type
 * built from its channel string with a codec from bytesCodec, and returns that Type from type().
 * On the wire a payload is a VarInt length followed by the raw bytes.
 */
package com.bravavia.cameracircles.fabric;

import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Typed wrappers for the protocol's payloads. Each wrapper holds a
 * single byte[] blob that the common-side packet records encode and
 * decode themselves; here we only need a thin adapter that turns a
 * channel name into an Identifier and frames the bytes.
 */
public final class FabricPayloads {

    private FabricPayloads() {}

    /**
     * Splits at the first colon, so "cameracircles:c2s_hello" gives namespace "cameracircles" and
     * path "c2s_hello"; a channel with no colon makes indexOf return -1 and substring(0, -1)
     * throw.
     */
    private static Identifier id(String channel) {
        int idx = channel.indexOf(':');
        return Identifier.fromNamespaceAndPath(
                channel.substring(0, idx),
                channel.substring(idx + 1));
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> mkType(String channel) {
        return new CustomPacketPayload.Type<>(id(channel));
    }

    // The body is the whole byte[] prefixed with its VarInt length; it is
    // passed back to the common-side decoders without reinterpreting framing.
    private static <T extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, T> bytesCodec(
            Function<T, byte[]> getBytes, Function<byte[], T> factory) {
        // The length goes first so the decoder knows where the blob ends: a 300-byte blob is
        // written as the VarInt bytes 0xAC 0x02 and then the 300 bytes, 302 in all.
        return StreamCodec.of((buf, payload) -> {
            byte[] raw = getBytes.apply(payload);
            buf.writeVarInt(raw.length);
            buf.writeBytes(raw);
        }, buf -> {
            // This is the blob size written by the encoder, not counting the prefix; an empty blob
            // arrives as 0 and yields a zero-length array.
            int len = buf.readVarInt();
            // A negative length, or one past the bytes present, is refused before anything is allocated.
            if (len < 0 || len > buf.readableBytes()) throw new IllegalArgumentException("Payload length invalid: " + len);
            byte[] raw = new byte[len];
            buf.readBytes(raw);
            // The factory is the record's canonical constructor, which keeps this array as the
            // payload's bytes.
            return factory.apply(raw);
        });
    }

    /**
     * The client sends this on each join, wrapping HelloC2S(Protocol.VERSION).encode().
     */
    public record HelloC2SPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<HelloC2SPayload> TYPE = mkType("cameracircles:c2s_hello");
        public static final StreamCodec<FriendlyByteBuf, HelloC2SPayload> CODEC =
                bytesCodec(HelloC2SPayload::bytes, HelloC2SPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Stream and frame payloads come in C2S and S2C pairs; only the channel string and record type
     * tell the two directions apart.
     */
    public record StreamStartC2SPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<StreamStartC2SPayload> TYPE = mkType("cameracircles:c2s_stream_start");
        public static final StreamCodec<FriendlyByteBuf, StreamStartC2SPayload> CODEC =
                bytesCodec(StreamStartC2SPayload::bytes, StreamStartC2SPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StreamStopC2SPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<StreamStopC2SPayload> TYPE = mkType("cameracircles:c2s_stream_stop");
        public static final StreamCodec<FriendlyByteBuf, StreamStopC2SPayload> CODEC =
                bytesCodec(StreamStopC2SPayload::bytes, StreamStopC2SPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record FrameMetaC2SPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<FrameMetaC2SPayload> TYPE = mkType("cameracircles:c2s_frame_meta");
        public static final StreamCodec<FriendlyByteBuf, FrameMetaC2SPayload> CODEC =
                bytesCodec(FrameMetaC2SPayload::bytes, FrameMetaC2SPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * On the client the S2C form is decoded as RelayFrameChunkS2C and dropped when its sender is
     * muted, before it reaches a FrameAssembler.
     */
    public record FrameChunkC2SPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<FrameChunkC2SPayload> TYPE = mkType("cameracircles:c2s_frame_chunk");
        public static final StreamCodec<FriendlyByteBuf, FrameChunkC2SPayload> CODEC =
                bytesCodec(FrameChunkC2SPayload::bytes, FrameChunkC2SPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The client decodes this as SettingsSyncS2C; its first arrival in a session marks the server
     * as having the mod.
     */
    public record SettingsS2CPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<SettingsS2CPayload> TYPE = mkType("cameracircles:s2c_settings");
        public static final StreamCodec<FriendlyByteBuf, SettingsS2CPayload> CODEC =
                bytesCodec(SettingsS2CPayload::bytes, SettingsS2CPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * On receipt the client registers a circle of the announced width and height and resets that
     * sender's assembler; the S2C stop removes both.
     */
    public record StreamStartS2CPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<StreamStartS2CPayload> TYPE = mkType("cameracircles:s2c_stream_start");
        public static final StreamCodec<FriendlyByteBuf, StreamStartS2CPayload> CODEC =
                bytesCodec(StreamStartS2CPayload::bytes, StreamStartS2CPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StreamStopS2CPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<StreamStopS2CPayload> TYPE = mkType("cameracircles:s2c_stream_stop");
        public static final StreamCodec<FriendlyByteBuf, StreamStopS2CPayload> CODEC =
                bytesCodec(StreamStopS2CPayload::bytes, StreamStopS2CPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record FrameMetaS2CPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<FrameMetaS2CPayload> TYPE = mkType("cameracircles:s2c_frame_meta");
        public static final StreamCodec<FriendlyByteBuf, FrameMetaS2CPayload> CODEC =
                bytesCodec(FrameMetaS2CPayload::bytes, FrameMetaS2CPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record FrameChunkS2CPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<FrameChunkS2CPayload> TYPE = mkType("cameracircles:s2c_frame_chunk");
        public static final StreamCodec<FriendlyByteBuf, FrameChunkS2CPayload> CODEC =
                bytesCodec(FrameChunkS2CPayload::bytes, FrameChunkS2CPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
