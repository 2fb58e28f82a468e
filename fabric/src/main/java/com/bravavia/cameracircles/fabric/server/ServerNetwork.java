/*
 * Registers the mod's payload types and the server receivers that relay stream packets from a
 * broadcaster to other players. A stream start is checked, clamped and recorded in ServerStreams,
 * and that session then gates frame metadata and chunk relaying. Chunks are also held to the
 * per-second bitrate budget. broadcastExcept sends to each other player, optionally limited by
 * distance, and the join and disconnect helpers replay or end streams.
 */
package com.bravavia.cameracircles.fabric.server;

import com.bravavia.cameracircles.common.config.ServerConfigSchema;
import com.bravavia.cameracircles.common.net.packet.FrameChunkC2S;
import com.bravavia.cameracircles.common.net.packet.FrameMetaC2S;
import com.bravavia.cameracircles.common.net.packet.RelayFrameChunkS2C;
import com.bravavia.cameracircles.common.net.packet.RelayFrameMetaS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStartS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStopS2C;
import com.bravavia.cameracircles.common.net.packet.SettingsSyncS2C;
import com.bravavia.cameracircles.common.net.packet.StreamStartC2S;
import com.bravavia.cameracircles.fabric.FabricPayloads;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers all payload types and the server-side receivers.
 *
 * <p>Receivers relay incoming stream packets to the other players on the
 * server, optionally limited by {@code maxViewerDistance}.
 */
public final class ServerNetwork {
    private ServerNetwork() {}

    /**
     * Five serverbound and five clientbound types; these must be registered before the receivers
     * or any send uses them.
     */
    public static void registerPayloads() {
        PayloadTypeRegistry.serverboundPlay().register(FabricPayloads.HelloC2SPayload.TYPE, FabricPayloads.HelloC2SPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricPayloads.StreamStartC2SPayload.TYPE, FabricPayloads.StreamStartC2SPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricPayloads.StreamStopC2SPayload.TYPE, FabricPayloads.StreamStopC2SPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricPayloads.FrameMetaC2SPayload.TYPE, FabricPayloads.FrameMetaC2SPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricPayloads.FrameChunkC2SPayload.TYPE, FabricPayloads.FrameChunkC2SPayload.CODEC);

        PayloadTypeRegistry.clientboundPlay().register(FabricPayloads.SettingsS2CPayload.TYPE, FabricPayloads.SettingsS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FabricPayloads.StreamStartS2CPayload.TYPE, FabricPayloads.StreamStartS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FabricPayloads.StreamStopS2CPayload.TYPE, FabricPayloads.StreamStopS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FabricPayloads.FrameMetaS2CPayload.TYPE, FabricPayloads.FrameMetaS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FabricPayloads.FrameChunkS2CPayload.TYPE, FabricPayloads.FrameChunkS2CPayload.CODEC);
    }

    public static void registerReceivers() {
        // A hello from a client is answered with the current limits and its broadcast permission.
        ServerPlayNetworking.registerGlobalReceiver(FabricPayloads.HelloC2SPayload.TYPE, (payload, ctx) -> {
            sendSettingsTo(ctx.player());
        });

        ServerPlayNetworking.registerGlobalReceiver(FabricPayloads.StreamStartC2SPayload.TYPE, (payload, ctx) -> {
            StreamStartC2S req = StreamStartC2S.decode(payload.bytes());
            ServerPlayer player = ctx.player();
            UUID id = player.getUUID();
            if (!ServerPermissions.canBroadcast(player)) return;
            ServerConfigSchema cfg = ServerConfig.get();
            // Requested values are only lowered to the server limits, never raised: a 1920-wide
            // request with maxWidth 640 becomes 640.
            int w = Math.min(req.width(), cfg.maxWidth);
            int h = Math.min(req.height(), cfg.maxHeight);
            int fps = Math.min(req.fps(), cfg.maxFps);
            StreamSession session = new StreamSession(id, w, h, fps);
            // When the concurrency cap is full the request is dropped with no reply; a player who
            // is already streaming has their session replaced.
            if (!ServerStreams.start(session, cfg.maxConcurrentStreams)) return;
            byte[] s2c = new RelayStreamStartS2C(id, w, h, fps).encode();
            broadcastExcept(player, FabricPayloads.StreamStartS2CPayload.TYPE,
                    new FabricPayloads.StreamStartS2CPayload(s2c));
        });

        ServerPlayNetworking.registerGlobalReceiver(FabricPayloads.StreamStopC2SPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            UUID id = player.getUUID();
            // A stop from a player with no session is ignored, so no stop notice is relayed.
            if (!ServerStreams.isStreaming(id)) return;
            ServerStreams.stop(id);
            byte[] s2c = new RelayStreamStopS2C(id).encode();
            broadcastExcept(player, FabricPayloads.StreamStopS2CPayload.TYPE,
                    new FabricPayloads.StreamStopS2CPayload(s2c));
        });

        ServerPlayNetworking.registerGlobalReceiver(FabricPayloads.FrameMetaC2SPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            StreamSession session = ServerStreams.get(player.getUUID());
            // Frame metadata from a player without a session is dropped; otherwise its fields are
            // relayed unchanged, tagged with the sender's UUID.
            if (session == null) return;
            FrameMetaC2S req = FrameMetaC2S.decode(payload.bytes());
            byte[] s2c = new RelayFrameMetaS2C(player.getUUID(), req.frameId(), req.totalChunks(),
                    req.totalBytes(), req.timestampMs()).encode();
            broadcastExcept(player, FabricPayloads.FrameMetaS2CPayload.TYPE,
                    new FabricPayloads.FrameMetaS2CPayload(s2c));
        });

        ServerPlayNetworking.registerGlobalReceiver(FabricPayloads.FrameChunkC2SPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            StreamSession session = ServerStreams.get(player.getUUID());
            if (session == null) return;
            // The raw payload size is counted against the bitrate budget before decoding.
            int rawSize = payload.bytes().length;
            // With maxBitrateKbps 512 the budget is 512 * 1024 / 8 = 65536 bytes per wall-clock
            // second, and chunks beyond it are dropped until the next second.
            if (!session.recordAndCheck(rawSize, ServerConfig.get().maxBitrateKbps)) {
                // Over budget: drop silently.
                return;
            }
            FrameChunkC2S req = FrameChunkC2S.decode(payload.bytes());
            byte[] s2c = new RelayFrameChunkS2C(player.getUUID(), req.frameId(), req.chunkIndex(), req.payload()).encode();
            broadcastExcept(player, FabricPayloads.FrameChunkS2CPayload.TYPE,
                    new FabricPayloads.FrameChunkS2CPayload(s2c));
        });
    }

    public static void sendSettingsTo(ServerPlayer player) {
        ServerConfigSchema cfg = ServerConfig.get();
        boolean allowed = ServerPermissions.canBroadcast(player);
        // The limits come from the clamped config and the flag from canBroadcast.
        byte[] bytes = new SettingsSyncS2C(cfg.maxWidth, cfg.maxHeight, cfg.maxFps, cfg.maxBitrateKbps, allowed).encode();
        ServerPlayNetworking.send(player, new FabricPayloads.SettingsS2CPayload(bytes));
    }

    /**
     * Replays {@code STREAM_START} for every broadcaster currently live on
     * the server, targeted at the given {@code joiner}.
     */
    public static void replayActiveStreamsTo(ServerPlayer joiner) {
        UUID joinerId = joiner.getUUID();
        for (StreamSession session : ServerStreams.all()) {
            // The joiner's own stream is not echoed back to them.
            if (session.playerId.equals(joinerId)) continue;
            byte[] s2c = new RelayStreamStartS2C(session.playerId, session.width, session.height, session.fps).encode();
            FabricPayloads.StreamStartS2CPayload payload = new FabricPayloads.StreamStartS2CPayload(s2c);
            // Clients that have not registered the stream-start channel are skipped.
            if (!ServerPlayNetworking.canSend(joiner, FabricPayloads.StreamStartS2CPayload.TYPE)) continue;
            ServerPlayNetworking.send(joiner, payload);
        }
    }

    /**
     * Cleans up any session owned by a disconnecting player and, if one was
     * active, notifies the other players that the stream stopped.
     */
    public static void onPlayerDisconnect(ServerPlayer leaver) {
        UUID id = leaver.getUUID();
        // Without an active session nothing is broadcast.
        if (!ServerStreams.isStreaming(id)) {
            ServerStreams.stop(id);
            return;
        }
        ServerStreams.stop(id);
        byte[] s2c = new RelayStreamStopS2C(id).encode();
        broadcastExcept(leaver, FabricPayloads.StreamStopS2CPayload.TYPE,
                new FabricPayloads.StreamStopS2CPayload(s2c));
    }

    private static <T extends CustomPacketPayload> void broadcastExcept(ServerPlayer origin,
                                                                        CustomPacketPayload.Type<T> type,
                                                                        T payload) {
        ServerConfigSchema cfg = ServerConfig.get();
        // A maxViewerDistance of zero or less disables the filter; 64 gives 4096, compared against
        // squared distance.
        double maxDistSq = cfg.maxViewerDistance > 0 ? cfg.maxViewerDistance * cfg.maxViewerDistance : -1.0;
        // Loops over every online player on the server, across all levels.
        for (ServerPlayer peer : origin.level().getServer().getPlayerList().getPlayers()) {
            if (peer == origin) continue;
            // With the distance filter on, players in other levels are out of range too.
            if (maxDistSq > 0 && (peer.level() != origin.level()
                    || peer.distanceToSqr(origin) > maxDistSq)) continue;
            // Peers whose client cannot receive this payload type are skipped.
            if (!ServerPlayNetworking.canSend(peer, type)) continue;
            ServerPlayNetworking.send(peer, payload);
        }
    }
}
