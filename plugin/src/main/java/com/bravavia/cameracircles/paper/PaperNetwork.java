/*
 * Bridges Camera Circles clients through plugin messages. Every incoming message is stripped of
 * its VarInt length prefix and routed by channel name to a handler. A stream start is clamped to
 * the config caps and recorded in the shared stream registry. Frame metadata and chunks are
 * forwarded only while the sender has a session. Outgoing packets are re-framed and sent to other
 * online players who listen on the channel and are close enough. The only state is the registry of
 * active sessions, which is also used to replay streams to newly greeting clients and to announce
 * stops on quit.
 */
package com.bravavia.cameracircles.paper;

import com.bravavia.cameracircles.common.config.ServerConfigSchema;
import com.bravavia.cameracircles.common.net.packet.FrameChunkC2S;
import com.bravavia.cameracircles.common.net.packet.FrameMetaC2S;
import com.bravavia.cameracircles.common.net.packet.RelayFrameChunkS2C;
import com.bravavia.cameracircles.common.net.packet.RelayFrameMetaS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStartS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStopS2C;
import com.bravavia.cameracircles.common.net.packet.SettingsSyncS2C;
import com.bravavia.cameracircles.common.net.packet.StreamStartC2S;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Plugin-message bridge between Camera Circles clients and the Paper server. Each incoming packet
 * on a registered channel is dispatched to the corresponding handler; relayed packets are forwarded
 * to other online players that listen on the channel and are within the configured viewer distance.
 * The server holds no per-frame buffers — only enough state to know which players are streaming.
 */
public final class PaperNetwork implements PluginMessageListener {

    /** Permission gate for stream broadcasts. Players without it can still view. */
    public static final String PERM_BROADCAST = "cameracircles.use";

    private final Plugin plugin;
    private final PaperConfig config;
    private final PaperStreams streams;

    public PaperNetwork(Plugin plugin, PaperConfig config, PaperStreams streams) {
        this.plugin = plugin;
        this.config = config;
        this.streams = streams;
    }

    /** Registers all incoming and outgoing channels. Call once from {@code onEnable}. */
    public void register() {
        // All incoming channels route to this one listener, so the channel name alone picks the
        // handler in onPluginMessageReceived.
        Messenger msg = Bukkit.getMessenger();
        msg.registerIncomingPluginChannel(plugin, "cameracircles:c2s_hello", this);
        msg.registerIncomingPluginChannel(plugin, "cameracircles:c2s_stream_start", this);
        msg.registerIncomingPluginChannel(plugin, "cameracircles:c2s_stream_stop", this);
        msg.registerIncomingPluginChannel(plugin, "cameracircles:c2s_frame_meta", this);
        msg.registerIncomingPluginChannel(plugin, "cameracircles:c2s_frame_chunk", this);
        msg.registerOutgoingPluginChannel(plugin, "cameracircles:s2c_settings");
        msg.registerOutgoingPluginChannel(plugin, "cameracircles:s2c_stream_start");
        msg.registerOutgoingPluginChannel(plugin, "cameracircles:s2c_stream_stop");
        msg.registerOutgoingPluginChannel(plugin, "cameracircles:s2c_frame_meta");
        msg.registerOutgoingPluginChannel(plugin, "cameracircles:s2c_frame_chunk");
    }

    public void unregister() {
        Messenger msg = Bukkit.getMessenger();
        // Unregistering by plugin removes every channel this plugin registered in that direction.
        msg.unregisterIncomingPluginChannel(plugin);
        msg.unregisterOutgoingPluginChannel(plugin);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        byte[] body;
        try {
            // A bad length prefix is logged at FINE and the message is dropped before any handler
            // runs.
            body = VarInt.unwrap(message);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.FINE, "Malformed plugin message on " + channel, e);
            return;
        }
        try {
            switch (channel) {
                case "cameracircles:c2s_hello" -> onHello(player);
                case "cameracircles:c2s_stream_start" -> onStreamStart(player, body);
                case "cameracircles:c2s_stream_stop" -> onStreamStop(player);
                case "cameracircles:c2s_frame_meta" -> onFrameMeta(player, body);
                case "cameracircles:c2s_frame_chunk" -> onFrameChunk(player, body);
                default -> plugin.getLogger().fine("Unknown channel: " + channel);
            }
        } catch (RuntimeException e) {
            // Handler failures, such as a body that does not decode, are logged and swallowed
            // here.
            plugin.getLogger().log(Level.WARNING, "Error handling " + channel, e);
        }
    }

    private void onHello(Player player) {
        // Settings go first, so the client knows the caps and its own broadcast permission before
        // any stream starts arrive.
        sendSettings(player);
        replayActiveStreamsTo(player);
    }

    private void onStreamStart(Player player, byte[] body) {
        // Players without the permission are ignored silently and get no reply.
        if (!canBroadcast(player)) return;
        StreamStartC2S req = StreamStartC2S.decode(body);
        ServerConfigSchema cfg = config.get();
        // Requests are clamped to the server caps, and viewers are told the clamped values. For
        // example, 1920x1080 at 60 fps against caps of 640x480 at 30 becomes 640x480 at 30.
        int w = Math.min(req.width(), cfg.maxWidth);
        int h = Math.min(req.height(), cfg.maxHeight);
        int fps = Math.min(req.fps(), cfg.maxFps);
        // When the concurrent-stream limit rejects the start, nothing is broadcast. Later frames
        // are then dropped because no session exists.
        if (!streams.start(player.getUniqueId(), w, h, fps, cfg.maxConcurrentStreams)) return;
        byte[] s2c = new RelayStreamStartS2C(player.getUniqueId(), w, h, fps).encode();
        broadcastExcept(player, "cameracircles:s2c_stream_start", s2c);
    }

    private void onStreamStop(Player player) {
        UUID id = player.getUniqueId();
        // A stop from a player who is not streaming is ignored, so viewers get no stray stop
        // message.
        if (!streams.isStreaming(id)) return;
        streams.stop(id);
        byte[] s2c = new RelayStreamStopS2C(id).encode();
        broadcastExcept(player, "cameracircles:s2c_stream_stop", s2c);
    }

    private void onFrameMeta(Player player, byte[] body) {
        PaperStreams.Session session = streams.get(player.getUniqueId());
        // Metadata from players without a session is dropped.
        if (session == null) return;
        FrameMetaC2S req = FrameMetaC2S.decode(body);
        byte[] s2c = new RelayFrameMetaS2C(player.getUniqueId(), req.frameId(), req.totalChunks(),
                req.totalBytes(), req.timestampMs()).encode();
        broadcastExcept(player, "cameracircles:s2c_frame_meta", s2c);
    }

    private void onFrameChunk(Player player, byte[] body) {
        PaperStreams.Session session = streams.get(player.getUniqueId());
        if (session == null) return;
        // The rate check counts the raw body length before decoding. A chunk over the per-second
        // budget is dropped, not queued. For example, 2000 kbps allows 2000*1024/8 = 256000 bytes
        // per wall-clock second.
        if (!session.recordAndCheck(body.length, config.get().maxBitrateKbps)) return;
        FrameChunkC2S req = FrameChunkC2S.decode(body);
        byte[] s2c = new RelayFrameChunkS2C(player.getUniqueId(), req.frameId(), req.chunkIndex(),
                req.payload()).encode();
        broadcastExcept(player, "cameracircles:s2c_frame_chunk", s2c);
    }

    /** Sends the current {@link SettingsSyncS2C} to a single player. */
    public void sendSettings(Player player) {
        ServerConfigSchema cfg = config.get();
        byte[] body = new SettingsSyncS2C(cfg.maxWidth, cfg.maxHeight, cfg.maxFps,
                cfg.maxBitrateKbps, canBroadcast(player)).encode();
        send(player, "cameracircles:s2c_settings", body);
    }

    /** Replays any in-progress streams of other players to a player that just said hello. */
    public void replayActiveStreamsTo(Player joiner) {
        UUID joinerId = joiner.getUniqueId();
        for (PaperStreams.Session s : streams.all()) {
            if (s.playerId.equals(joinerId)) continue;
            byte[] body = new RelayStreamStartS2C(s.playerId, s.width, s.height, s.fps).encode();
            send(joiner, "cameracircles:s2c_stream_start", body);
        }
    }

    /** Cleans up streams when a player disconnects. */
    public void onPlayerQuit(Player leaver) {
        UUID id = leaver.getUniqueId();
        // The flag is read before stop, so the stop broadcast goes out only for players who really
        // had a session.
        boolean wasStreaming = streams.isStreaming(id);
        streams.stop(id);
        if (!wasStreaming) return;
        byte[] body = new RelayStreamStopS2C(id).encode();
        broadcastExcept(leaver, "cameracircles:s2c_stream_stop", body);
    }

    private boolean canBroadcast(Player player) {
        return player.hasPermission(PERM_BROADCAST);
    }

    private void broadcastExcept(Player origin, String channel, byte[] body) {
        ServerConfigSchema cfg = config.get();
        // A non-positive viewer distance turns off the range check. Otherwise the limit is squared
        // to compare against distanceSquared, so 64 blocks becomes 4096.
        double maxDistSq = cfg.maxViewerDistance > 0 ? cfg.maxViewerDistance * cfg.maxViewerDistance : -1.0;

        // The body is framed once, and the same bytes go to every recipient.
        byte[] framed = VarInt.frame(body);
        for (Player peer : Bukkit.getOnlinePlayers()) {
            if (peer.equals(origin)) continue;
            if (maxDistSq > 0 && tooFar(origin, peer, maxDistSq)) continue;
            // Peers whose client has not registered the channel are skipped, just as in send.
            if (!peer.getListeningPluginChannels().contains(channel)) continue;
            peer.sendPluginMessage(plugin, channel, framed);
        }
    }

    private static boolean tooFar(Player origin, Player peer, double maxDistSq) {
        try {
            // A player in another world always counts as too far.
            if (peer.getWorld() != origin.getWorld()) return true;
            return peer.getLocation().distanceSquared(origin.getLocation()) > maxDistSq;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void send(Player player, String channel, byte[] body) {
        // Players who do not listen on the channel are skipped silently.
        if (!player.getListeningPluginChannels().contains(channel)) return;
        player.sendPluginMessage(plugin, channel, VarInt.frame(body));
    }
}
