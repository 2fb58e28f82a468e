/*
 * Tests the server side of the mod through a FabricServerHost. Each connected player is a Client
 * that encodes payloads with the registered codecs and records every channel and body the server
 * sends back. The mod is loaded once for the class, while each test starts a fresh host in its own
 * temporary directory, optionally with a server config written first, and stops it afterwards. The
 * tests cover default config, settings sync, relaying of stream start, frame and stop packets with
 * their caps and viewer filters, cleanup on disconnect, and the operator commands.
 */
package com.bravavia.cameracircles.fabric.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravavia.cameracircles.common.net.packet.FrameChunkC2S;
import com.bravavia.cameracircles.common.net.packet.FrameMetaC2S;
import com.bravavia.cameracircles.common.net.packet.HelloC2S;
import com.bravavia.cameracircles.common.net.packet.RelayFrameChunkS2C;
import com.bravavia.cameracircles.common.net.packet.RelayFrameMetaS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStartS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStopS2C;
import com.bravavia.cameracircles.common.net.packet.SettingsSyncS2C;
import com.bravavia.cameracircles.common.net.packet.StreamStartC2S;
import com.bravavia.cameracircles.common.net.packet.StreamStopC2S;
import com.bravavia.cameracircles.fabric.FabricPayloads;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.minecraft.FabricServerHost;

/** FS1-FS5: the mod loaded from fabric.mod.json by the stand-in server, clients as byte sinks. */
class FabricServerJobsTest {
    /**
     * The registration body a modded client sends: all five clientbound channel names separated by
     * NUL.
     */
    private static final String S2C = String.join("\0", "cameracircles:s2c_settings",
            "cameracircles:s2c_stream_start", "cameracircles:s2c_stream_stop",
            "cameracircles:s2c_frame_meta", "cameracircles:s2c_frame_chunk");

    /**
     * A fresh directory for each test, so a config written in one test is not seen by another.
     */
    @TempDir Path dir;
    private FabricServerHost host;

    /** A client with the mod: sends payloads through their codecs, keeps what it receives. */
    private final class Client {
        final UUID id;
        /**
         * channels and bodies are parallel lists: the same index holds one packet's channel and
         * body.
         */
        final List<String> channels = new ArrayList<>();
        final List<byte[]> bodies = new ArrayList<>();
        final BiConsumer<String, byte[]> toServer;

        Client(String name, String registered) {
            id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
            toServer = host.connect(name, id, (channel, data) -> {
                channels.add(channel);
                // Chat arrives as raw UTF-8 text without codec framing, so it is stored as it is.
                if (channel.equals("minecraft:chat")) {
                    bodies.add(data);
                    return;
                }
                // The codec's framing: a VarInt length, then the packet record's bytes.
                FriendlyByteBuf buf = new FriendlyByteBuf(data);
                byte[] body = new byte[buf.readVarInt()];
                buf.readBytes(body);
                bodies.add(body);
            });
            // An empty string registers no channels, which makes the client behave like one
            // without the mod.
            toServer.accept("minecraft:register", registered.getBytes(StandardCharsets.UTF_8));
        }

        void send(CustomPacketPayload payload) {
            toServer.accept(payload.type().id().toString(), PayloadTypeRegistry.serverboundPlay().encode(payload));
        }

        List<byte[]> got(String channel) {
            List<byte[]> out = new ArrayList<>();
            for (int i = 0; i < channels.size(); i++) if (channels.get(i).equals(channel)) out.add(bodies.get(i));
            return out;
        }

        String chat() {
            // All chat messages received so far, joined with newlines, so tests can search across
            // several lines.
            return String.join("\n", got("minecraft:chat").stream().map(b -> new String(b, StandardCharsets.UTF_8)).toList());
        }

        void startStream(int w, int h, int fps) {
            send(new FabricPayloads.StreamStartC2SPayload(new StreamStartC2S(w, h, fps).encode()));
        }
    }

    @BeforeAll
    static void loadMod(@TempDir Path gameDir) throws Exception {
        // Loads the mod once into its own game directory; each test then starts its own host in
        // dir.
        new FabricServerHost(gameDir).loadMods(FabricServerJobsTest.class.getClassLoader());
    }

    private void start(String configJson) throws Exception {
        host = new FabricServerHost(dir);
        // With null, no file is written, so the server has to create its default config.
        if (configJson != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/cameracircles-server.json"), configJson);
        }
        host.start();
    }

    @AfterEach
    void stop() { if (host != null) host.stop(); }

    @Test
    void fs1StartWritesDefaultConfig() throws Exception {
        start(null);
        String json = Files.readString(dir.resolve("config/cameracircles-server.json"));
        // Defaults written on first start include a maxWidth of 640 and a maxConcurrentStreams of
        // 16.
        assertTrue(json.contains("\"maxWidth\": 640") && json.contains("\"maxConcurrentStreams\": 16"), json);
    }

    @Test
    void fs2JoinGetsSettingsAndReplayHelloGetsSettings() throws Exception {
        start("{\"maxFps\": 99}");
        Client alice = new Client("Alice", S2C);
        alice.startStream(320, 240, 10);
        Client bob = new Client("Bob", S2C);
        // Bob, joining after Alice started streaming, gets settings first and then a replay of her
        // running stream.
        assertEquals(List.of("cameracircles:s2c_settings", "cameracircles:s2c_stream_start"), bob.channels);
        // The config asks for an fps of 99, but the synced settings carry 30.
        assertEquals(new SettingsSyncS2C(640, 480, 30, 800, true), SettingsSyncS2C.decode(bob.bodies.get(0)));
        assertEquals(new RelayStreamStartS2C(alice.id, 320, 240, 10), RelayStreamStartS2C.decode(bob.bodies.get(1)));
        // A streamer is never sent its own stream start.
        assertTrue(alice.got("cameracircles:s2c_stream_start").isEmpty());
        bob.send(new FabricPayloads.HelloC2SPayload(new HelloC2S(1).encode()));
        // A hello causes the settings to be sent again, so Bob now has two settings packets.
        assertEquals(2, bob.got("cameracircles:s2c_settings").size());
    }

    @Test
    void fs3StartMetaChunkStopRelayedCapped() throws Exception {
        start(null);
        Client alice = new Client("Alice", S2C);
        Client bob = new Client("Bob", S2C);
        alice.startStream(1920, 1080, 60);
        // Raw bytes sent without the codec; the well-formed meta and chunk that follow must still
        // be relayed.
        alice.toServer.accept("cameracircles:c2s_frame_chunk", new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07});
        alice.send(new FabricPayloads.FrameMetaC2SPayload(new FrameMetaC2S(7, 1, 3, 99L).encode()));
        alice.send(new FabricPayloads.FrameChunkC2SPayload(new FrameChunkC2S(7, 0, new byte[] {1, 2, 3}).encode()));
        // The requested 1920x1080 at 60 reaches Bob capped to 640x480 at 15.
        assertEquals(new RelayStreamStartS2C(alice.id, 640, 480, 15),
                RelayStreamStartS2C.decode(bob.got("cameracircles:s2c_stream_start").get(0)));
        assertEquals(new RelayFrameMetaS2C(alice.id, 7, 1, 3, 99L),
                RelayFrameMetaS2C.decode(bob.got("cameracircles:s2c_frame_meta").get(0)));
        RelayFrameChunkS2C chunk = RelayFrameChunkS2C.decode(bob.got("cameracircles:s2c_frame_chunk").get(0));
        assertEquals(List.of(alice.id, 7, 0, 3), List.of(chunk.senderId(), chunk.frameId(), chunk.chunkIndex(), chunk.payload().length));
        alice.send(new FabricPayloads.StreamStopC2SPayload(new StreamStopC2S().encode()));
        // The second stop is a duplicate, so only one stop is relayed.
        alice.send(new FabricPayloads.StreamStopC2SPayload(new StreamStopC2S().encode()));
        assertEquals(List.of(new RelayStreamStopS2C(alice.id)),
                bob.got("cameracircles:s2c_stream_stop").stream().map(RelayStreamStopS2C::decode).toList());
    }

    @Test
    void fs3ConcurrencyAndBitrateCaps() throws Exception {
        start("{\"maxConcurrentStreams\": 1, \"maxBitrateKbps\": 800}");
        Client alice = new Client("Alice", S2C);
        Client bob = new Client("Bob", S2C);
        alice.startStream(320, 240, 10);
        bob.startStream(320, 240, 10);
        // With only one stream allowed, Bob's start is refused, so Alice hears nothing.
        assertTrue(alice.got("cameracircles:s2c_stream_start").isEmpty());
        // 800 kbps = 102400 bytes a second: the first 60 KB chunk fits, the second does not.
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10);
        for (int i = 0; i < 2; i++) {
            alice.send(new FabricPayloads.FrameChunkC2SPayload(new FrameChunkC2S(1, i, new byte[60_000]).encode()));
        }
        // Of the two 60,000-byte chunks, only the first is relayed, because together they exceed
        // the 102,400 bytes per second.
        assertEquals(1, bob.got("cameracircles:s2c_frame_chunk").size());
    }

    @Test
    void fs3DistanceAndLevelFilterAndOnlyToRegisteredClients() throws Exception {
        start("{\"maxViewerDistance\": 64}");
        Client alice = new Client("Alice", S2C);
        Client near = new Client("Near", S2C);
        Client far = new Client("Far", S2C);
        Client nether = new Client("Nether", S2C);
        Client vanilla = new Client("Vanilla", "");
        host.move("Near", "minecraft:overworld", 60, 64, 0);
        host.move("Far", "minecraft:overworld", 70, 64, 0);
        host.move("Nether", "minecraft:the_nether", 500, 64, 0);
        alice.startStream(320, 240, 10);
        // Near at x 60 is within the 64-block distance and gets the start. Far at x 70 is beyond
        // it, and Nether is in another dimension, so neither gets it.
        assertEquals(List.of(1, 0, 0), List.of(near.got("cameracircles:s2c_stream_start").size(),
                far.got("cameracircles:s2c_stream_start").size(), nether.got("cameracircles:s2c_stream_start").size()));
        // Vanilla registered no channels, so nothing is relayed to it.
        assertTrue(vanilla.got("cameracircles:s2c_stream_start").isEmpty());
    }

    @Test
    void fs4DisconnectRelayedForStreamersOnlyAndStopClears() throws Exception {
        start(null);
        Client alice = new Client("Alice", S2C);
        Client bob = new Client("Bob", S2C);
        new Client("Carol", S2C);
        new Client("Dave", S2C).startStream(320, 240, 10);
        alice.startStream(320, 240, 10);
        host.disconnect("Alice");
        host.disconnect("Carol");
        // Only Alice's disconnect is relayed as a stop; Carol was not streaming, and Dave is still
        // live.
        assertEquals(List.of(new RelayStreamStopS2C(alice.id)),
                bob.got("cameracircles:s2c_stream_stop").stream().map(RelayStreamStopS2C::decode).toList());
        host.stop();
        host = null;
        // Stopping the host clears every stream, Dave's included.
        assertEquals(0, ServerStreams.count());
    }

    @Test
    void fs5OpCommandsListKickReload() throws Exception {
        start(null);
        Client alice = new Client("Alice", S2C);
        Client bob = new Client("Bob", S2C);
        Client carol = new Client("Carol", S2C);
        host.op("Alice");
        host.op("Carol");
        bob.startStream(320, 240, 10);
        assertEquals(1, host.runCommand("Alice", "/cameracircles list"));
        // The list shows each streamer with their size and fps.
        assertTrue(alice.chat().contains("Active streamers (1):\n - Bob 320x240@10fps"), alice.chat());
        assertEquals(1, host.runCommand("Alice", "/cameracircles kick Bob"));
        // Other operators are told about the kick in chat, in brackets with the name of the
        // operator who ran it.
        assertTrue(carol.chat().contains("[Alice: Stopped 1 stream(s).]"), carol.chat());
        assertEquals(List.of(new RelayStreamStopS2C(bob.id)),
                carol.got("cameracircles:s2c_stream_stop").stream().map(RelayStreamStopS2C::decode).toList());
        // After the kick, no streams are left.
        assertEquals(0, ServerStreams.count());
        Files.writeString(dir.resolve("config/cameracircles-server.json"), "{\"maxWidth\": 320}");
        host.runCommand("Alice", "/cameracircles reload");
        // Reload sends the new settings to connected players; index 1 is Bob's second settings
        // packet, after the one he got on join.
        assertEquals(320, SettingsSyncS2C.decode(bob.got("cameracircles:s2c_settings").get(1)).maxWidth());
    }

    @Test
    void fs5RefusedToNonOpsConsoleAndUnknownTargets() throws Exception {
        start(null);
        Client alice = new Client("Alice", S2C);
        Client bob = new Client("Bob", S2C);
        host.op("Alice");
        // For a non-operator the command returns 0 and is reported as unknown.
        assertEquals(0, host.runCommand("Bob", "cameracircles list"));
        assertTrue(bob.chat().startsWith("Unknown or incomplete command"), bob.chat());
        // The reload is refused when run from the console.
        assertEquals(0, host.runConsoleCommand("cameracircles reload"));
        assertEquals(0, host.runCommand("Alice", "cameracircles kick Nobody"));
        // Kicking an unknown name, or giving no name at all, also returns 0.
        assertEquals(0, host.runCommand("Alice", "cameracircles kick"));
        assertTrue(alice.chat().contains("Nobody") && alice.chat().contains("Unknown or incomplete command"), alice.chat());
    }
}
