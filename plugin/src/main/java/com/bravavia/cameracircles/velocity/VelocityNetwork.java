/*
 * Relays Camera Circles traffic between players through the proxy itself. Plugin messages on
 * cameracircles channels are unframed with VarInt, dispatched by channel name to a handler, and
 * marked handled so the proxy does not forward them. Stream and frame handlers consult
 * VelocityConfig for limits and VelocityStreams for per-player sessions, then re-encode an S2C
 * packet and send it framed to every other connected player. A hello is answered with settings and
 * the active streams, and a disconnect ends that player's stream and tells the others.
 */
package com.bravavia.cameracircles.velocity;

import com.bravavia.cameracircles.common.config.ServerConfigSchema;
import com.bravavia.cameracircles.common.net.packet.FrameChunkC2S;
import com.bravavia.cameracircles.common.net.packet.FrameMetaC2S;
import com.bravavia.cameracircles.common.net.packet.RelayFrameChunkS2C;
import com.bravavia.cameracircles.common.net.packet.RelayFrameMetaS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStartS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStopS2C;
import com.bravavia.cameracircles.common.net.packet.SettingsSyncS2C;
import com.bravavia.cameracircles.common.net.packet.StreamStartC2S;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.util.UUID;

import org.slf4j.Logger;

/**
 * Relay handler for the proxy. Every packet flows through the proxy so every
 * logged-in player on every backend shares the same relay surface.
 *
 * <p>Each plugin message arrives through {@link PluginMessageEvent}; we
 * inspect the channel, decode, and forward to the other players via
 * {@link Player#sendPluginMessage}. Messages on our channels are always
 * marked handled, so they are never forwarded by the proxy.
 */
public final class VelocityNetwork {
    private final ProxyServer proxy;
    private final Logger logger;
    private final VelocityConfig config;
    private final VelocityStreams streams;

    /**
     * Both register() and unregister() list all ten channels, so a new channel has to be added to
     * each call.
     */
    private final ChannelIdentifier chHello = id("cameracircles:c2s_hello");
    private final ChannelIdentifier chStreamStart = id("cameracircles:c2s_stream_start");
    private final ChannelIdentifier chStreamStop = id("cameracircles:c2s_stream_stop");
    private final ChannelIdentifier chFrameMeta = id("cameracircles:c2s_frame_meta");
    private final ChannelIdentifier chFrameChunk = id("cameracircles:c2s_frame_chunk");

    private final ChannelIdentifier chS2CSettings = id("cameracircles:s2c_settings");
    private final ChannelIdentifier chS2CStreamStart = id("cameracircles:s2c_stream_start");
    private final ChannelIdentifier chS2CStreamStop = id("cameracircles:s2c_stream_stop");
    private final ChannelIdentifier chS2CFrameMeta = id("cameracircles:s2c_frame_meta");
    private final ChannelIdentifier chS2CFrameChunk = id("cameracircles:s2c_frame_chunk");

    public VelocityNetwork(ProxyServer proxy, Logger logger, VelocityConfig config, VelocityStreams streams) {
        this.proxy = proxy;
        this.logger = logger;
        this.config = config;
        this.streams = streams;
    }

    public void register() {
        proxy.getChannelRegistrar().register(
                chHello, chStreamStart, chStreamStop, chFrameMeta, chFrameChunk,
                chS2CSettings, chS2CStreamStart, chS2CStreamStop, chS2CFrameMeta, chS2CFrameChunk);
    }

    public void unregister() {
        proxy.getChannelRegistrar().unregister(
                chHello, chStreamStart, chStreamStop, chFrameMeta, chFrameChunk,
                chS2CSettings, chS2CStreamStart, chS2CStreamStop, chS2CFrameMeta, chS2CFrameChunk);
    }

    public void onPluginMessage(PluginMessageEvent event) {
        ChannelIdentifier id = event.getIdentifier();
        // Foreign channels return without setting a result, leaving the event's result as it was.
        if (!isOurChannel(id)) return;

        // Messages on our channels from a backend are swallowed, not forwarded.
        if (!(event.getSource() instanceof Player player)) {
            event.setResult(PluginMessageEvent.ForwardResult.handled());
            return;
        }

        byte[] body;
        try {
            // The payload is a VarInt length followed by the body; a truncated or overlong header
            // throws, and the message is dropped as handled.
            body = VarInt.unwrap(event.getData());
        } catch (RuntimeException e) {
            logger.debug("Malformed plugin message on {}", id.getId(), e);
            event.setResult(PluginMessageEvent.ForwardResult.handled());
            return;
        }

        try {
            String name = id.getId();
            // Exact channel names pick the handler. A cameracircles channel with no match, such as
            // an s2c one sent by a client, falls through and is still marked handled below.
            if (name.equals("cameracircles:c2s_hello")) onHello(player);
            else if (name.equals("cameracircles:c2s_stream_start")) onStreamStart(player, body);
            else if (name.equals("cameracircles:c2s_stream_stop")) onStreamStop(player);
            else if (name.equals("cameracircles:c2s_frame_meta")) onFrameMeta(player, body);
            else if (name.equals("cameracircles:c2s_frame_chunk")) onFrameChunk(player, body);
        } catch (RuntimeException e) {
            // A decode or handler failure is logged but still reaches the handled result, so a bad
            // packet is not passed on to the backend.
            logger.warn("Error handling {}", id.getId(), e);
        }

        event.setResult(PluginMessageEvent.ForwardResult.handled());
    }

    // ---- packet handlers --------------------------------------------------

    private void onHello(Player player) {
        sendSettings(player);
        replayActiveStreamsTo(player);
    }

    private void onStreamStart(Player player, byte[] body) {
        if (!canBroadcast(player)) return;
        StreamStartC2S req = StreamStartC2S.decode(body);
        ServerConfigSchema cfg = config.get();
        // Requested size and rate are clamped to the config caps; for example, a 1920-wide request
        // with maxWidth 1280 is relayed as 1280.
        int w = Math.min(req.width(), cfg.maxWidth);
        int h = Math.min(req.height(), cfg.maxHeight);
        int fps = Math.min(req.fps(), cfg.maxFps);
        UUID id = player.getUniqueId();
        // When the table is full, the start is refused and nothing is broadcast; a player who
        // already streams replaces their session with the new values.
        if (!streams.start(id, w, h, fps, cfg.maxConcurrentStreams)) return;

        byte[] s2c = new RelayStreamStartS2C(id, w, h, fps).encode();
        broadcastExcept(player, chS2CStreamStart, s2c);
    }

    private void onStreamStop(Player player) {
        UUID id = player.getUniqueId();
        // A stop without an active session sends nothing, so peers never see a stop for a stream
        // they were not told about.
        if (!streams.isStreaming(id)) return;
        streams.stop(id);
        byte[] s2c = new RelayStreamStopS2C(id).encode();
        broadcastExcept(player, chS2CStreamStop, s2c);
    }

    private void onFrameMeta(Player player, byte[] body) {
        VelocityStreams.Session session = streams.get(player.getUniqueId());
        // Frames from a player without an accepted stream start are dropped silently.
        if (session == null) return;
        FrameMetaC2S req = FrameMetaC2S.decode(body);
        byte[] s2c = new RelayFrameMetaS2C(player.getUniqueId(), req.frameId(),
                req.totalChunks(), req.totalBytes(), req.timestampMs()).encode();
        broadcastExcept(player, chS2CFrameMeta, s2c);
    }

    private void onFrameChunk(Player player, byte[] body) {
        VelocityStreams.Session session = streams.get(player.getUniqueId());
        if (session == null) return;
        // Drop chunks that would exceed the configured bitrate cap.
        if (!session.recordAndCheck(body.length, config.get().maxBitrateKbps)) return;
        FrameChunkC2S req = FrameChunkC2S.decode(body);
        byte[] s2c = new RelayFrameChunkS2C(player.getUniqueId(), req.frameId(),
                req.chunkIndex(), req.payload()).encode();
        broadcastExcept(player, chS2CFrameChunk, s2c);
    }

    public void sendSettings(Player player) {
        ServerConfigSchema cfg = config.get();
        byte[] body = new SettingsSyncS2C(cfg.maxWidth, cfg.maxHeight, cfg.maxFps,
                cfg.maxBitrateKbps, canBroadcast(player)).encode();
        send(player, chS2CSettings, body);
    }

    public void replayActiveStreamsTo(Player joiner) {
        UUID joinerId = joiner.getUniqueId();
        for (VelocityStreams.Session s : streams.all()) {
            if (s.playerId.equals(joinerId)) continue;
            byte[] body = new RelayStreamStartS2C(s.playerId, s.width, s.height, s.fps).encode();
            send(joiner, chS2CStreamStart, body);
        }
    }

    public void onPlayerDisconnect(Player player) {
        UUID id = player.getUniqueId();
        // This is read before stop() removes the session, so the stop broadcast goes out only if
        // there was a stream to end.
        boolean wasStreaming = streams.isStreaming(id);
        streams.stop(id);
        if (!wasStreaming) return;
        byte[] body = new RelayStreamStopS2C(id).encode();
        broadcastExcept(player, chS2CStreamStop, body);
    }

    // ---- helpers ----------------------------------------------------------

    private boolean canBroadcast(Player player) {
        Tristate t = player.getPermissionValue("cameracircles.use");
        // UNDEFINED is "allowed by default"; FALSE is explicit deny.
        return t == Tristate.UNDEFINED || t.asBoolean();
    }

    private void broadcastExcept(Player origin, ChannelIdentifier channel, byte[] body) {
        // The body is framed once and the same array is reused for every peer.
        byte[] framed = VarInt.frame(body);
        for (Player peer : proxy.getAllPlayers()) {
            // Players are compared by UUID, so the sender never receives its own relay.
            if (peer.getUniqueId().equals(origin.getUniqueId())) continue;
            send(peer, channel, framed, /* alreadyFramed */ true);
        }
    }

    private void send(Player player, ChannelIdentifier channel, byte[] body) {
        // It frames here and passes alreadyFramed as true, so the four-argument overload sends the
        // bytes as given.
        send(player, channel, VarInt.frame(body), /* alreadyFramed */ true);
    }

    private void send(Player player, ChannelIdentifier channel, byte[] body, boolean alreadyFramed) {
        byte[] framed = alreadyFramed ? body : VarInt.frame(body);
        try {
            // Errors are caught per player, so one failed peer does not stop a broadcast to the
            // rest.
            player.sendPluginMessage(channel, framed);
        } catch (Throwable t) {
            // Delivery failures are only logged at debug level.
            logger.debug("sendPluginMessage failed for {} on {}", player.getUsername(), channel.getId(), t);
        }
    }

    private boolean isOurChannel(ChannelIdentifier id) {
        // The prefix match also claims any other cameracircles channel, not just the ten
        // registered above.
        return id.getId().startsWith("cameracircles:");
    }

    private static ChannelIdentifier id(String channel) {
        // Splits at the first colon into namespace and path. Every constant above contains one; a
        // string without a colon would make substring throw.
        int idx = channel.indexOf(':');
        return MinecraftChannelIdentifier.create(channel.substring(0, idx), channel.substring(idx + 1));
    }
}
