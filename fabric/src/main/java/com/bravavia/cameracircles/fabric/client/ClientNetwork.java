package com.bravavia.cameracircles.fabric.client;

import com.bravavia.cameracircles.common.Protocol;
import com.bravavia.cameracircles.common.config.ClientConfigSchema;
import com.bravavia.cameracircles.common.frame.FrameAssembler;
import com.bravavia.cameracircles.common.net.packet.HelloC2S;
import com.bravavia.cameracircles.common.net.packet.RelayFrameChunkS2C;
import com.bravavia.cameracircles.common.net.packet.RelayFrameMetaS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStartS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStopS2C;
import com.bravavia.cameracircles.common.net.packet.SettingsSyncS2C;
import com.bravavia.cameracircles.fabric.FabricPayloads;
import com.bravavia.cameracircles.fabric.client.capture.WebcamSender;
import com.bravavia.cameracircles.fabric.client.render.CircleRegistry;
import com.bravavia.cameracircles.fabric.client.render.PlayerCircle;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Client-side network glue: settings cache + relay coordinator. */
public final class ClientNetwork {

    private ClientNetwork() {}

    private static final FrameAssembler.Registry<UUID> ASSEMBLERS =
            new FrameAssembler.Registry<>();

    /**
     * Wall-clock millis recorded at the moment the JOIN event fired.
     * Cleared when the first {@code S2C_SETTINGS} arrives or when
     * this expires. The tick listener below compares the elapsed time
     * against {@link #SERVER_PRESENCE_TIMEOUT_MS} and warns the player
     * if the server didn't respond.
     *
     * <p>{@code volatile} because it is written and read from
     * different event callbacks.
     */
    private static final long SERVER_PRESENCE_TIMEOUT_MS = 3_000L;
    private static volatile long joinedAtMs = 0L;

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Clear the stale presence flag from the previous session and
            // announce to the server that this client runs the mod.
            ClientLimits.resetForReconnect();
            joinedAtMs = System.currentTimeMillis();
            ClientPlayNetworking.send(new FabricPayloads.HelloC2SPayload(
                    new HelloC2S(Protocol.VERSION).encode()));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, client) -> {
            WebcamSender.get().stop(false);
            CircleRegistry.clear();
            ASSEMBLERS.clear();
            joinedAtMs = 0L;
            ClientLimits.resetForReconnect();
        });

        // Server-missing detection. Cheap tick listener; only does
        // work while there's a pending presence question.
        ClientTickEvents.END_CLIENT_TICK.register(
                client -> checkServerPresence(client));

        ClientPlayNetworking.registerGlobalReceiver(FabricPayloads.SettingsS2CPayload.TYPE, (payload, ctx) -> {
            SettingsSyncS2C settings = SettingsSyncS2C.decode(payload.bytes());
            boolean firstReceipt = !ClientLimits.serverPresent();
            ClientLimits.set(settings);
            // If the server just yanked the broadcast permission and we're
            // already sending, kill it on the spot.
            if (!settings.broadcastAllowed() && WebcamSender.get().isRunning()) {
                WebcamSender.get().stop(false);
            }
            // Always-on / last-state broadcast auto-start. Gated on the
            // configured policy and the persisted on/off intent.
            if (firstReceipt) {
                ctx.client().execute(ClientNetwork::maybeAutoStart);
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(FabricPayloads.StreamStartS2CPayload.TYPE, (payload, ctx) -> {
            RelayStreamStartS2C start = RelayStreamStartS2C.decode(payload.bytes());
            CircleRegistry.onStreamStart(start.senderId(), start.width(), start.height());
            ASSEMBLERS.get(start.senderId()).reset();
        });

        ClientPlayNetworking.registerGlobalReceiver(FabricPayloads.StreamStopS2CPayload.TYPE, (payload, ctx) -> {
            RelayStreamStopS2C stop = RelayStreamStopS2C.decode(payload.bytes());
            CircleRegistry.onStreamStop(stop.senderId());
            ASSEMBLERS.remove(stop.senderId());
        });

        ClientPlayNetworking.registerGlobalReceiver(FabricPayloads.FrameMetaS2CPayload.TYPE, (payload, ctx) -> {
            RelayFrameMetaS2C meta = RelayFrameMetaS2C.decode(payload.bytes());
            ASSEMBLERS.get(meta.senderId()).beginFrame(meta.frameId(), meta.totalChunks(),
                    meta.totalBytes(), meta.timestampMs());
        });

        ClientPlayNetworking.registerGlobalReceiver(FabricPayloads.FrameChunkS2CPayload.TYPE, (payload, ctx) -> {
            RelayFrameChunkS2C chunk = RelayFrameChunkS2C.decode(payload.bytes());
            if (ClientConfig.isMuted(chunk.senderId())) return;
            FrameAssembler assembler = ASSEMBLERS.get(chunk.senderId());
            FrameAssembler.AssembledFrame frame = assembler.acceptChunk(
                    chunk.frameId(), chunk.chunkIndex(), chunk.payload());
            if (frame == null) return;
            PlayerCircle circle = CircleRegistry.get(chunk.senderId());
            if (circle == null) return;
            // Upload on the client thread.
            ctx.client().execute(() -> circle.uploadJpeg(frame.jpegBytes()));
        });
    }

    /**
     * Per-tick fallback. Once the join stamp is set we keep
     * checking until either {@code S2C_SETTINGS} arrives (server
     * present) or the timeout expires. In the timeout case we send
     * a system message telling the user the server side is missing
     * the mod.
     *
     * <p>{@link #joinedAtMs} is cleared when presence is confirmed
     * and again on the timeout — so the message is sent only once.
     */
    private static void checkServerPresence(Minecraft client) {
        long joinedAt = joinedAtMs;
        if (joinedAt == 0L) return;
        if (ClientLimits.serverPresent()) {
            joinedAtMs = 0L;
            return;
        }
        if (System.currentTimeMillis() - joinedAt < SERVER_PRESENCE_TIMEOUT_MS) return;
        // Timeout fired. Disarm so we don't re-fire, then notify the player.
        joinedAtMs = 0L;
        if (client.player != null) {
            client.player.sendSystemMessage(
                    Component.translatable(
                            "cameracircles.error.server_missing"));
        }
    }

    /**
     * Start the webcam capture if the
     * {@link ClientConfigSchema.BroadcastAutoStart} policy says so.
     * {@code ALWAYS} starts unconditionally; {@code RESUME} (also the
     * fallback when no policy is set) only starts if the persisted
     * {@link ClientConfigSchema#broadcastEnabled} intent is true;
     * {@code NEVER} skips entirely.
     *
     * <p>This is a no-op if the sender is already running (e.g. the user
     * pressed the keybind before the {@code S2C_SETTINGS} packet
     * arrived).
     */
    private static void maybeAutoStart() {
        if (WebcamSender.get().isRunning()) return;
        ClientConfigSchema cfg =
                ClientConfig.get();
        var mode = cfg.autoStart != null ? cfg.autoStart
                : ClientConfigSchema.BroadcastAutoStart.RESUME;
        boolean shouldStart = switch (mode) {
            case NEVER -> false;
            case ALWAYS -> true;
            case RESUME -> cfg.broadcastEnabled;
        };
        if (shouldStart) {
            WebcamSender.get().start();
        }
    }
}
