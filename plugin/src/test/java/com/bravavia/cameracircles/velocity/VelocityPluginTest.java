/*
 * Runs the Velocity plugin end to end through VelocityProxy, feeding VarInt-framed packets on the
 * cameracircles:c2s_ channels and recording what comes out. Each test may first write server.json,
 * then loads and starts the proxy from the test class loader and connects players whose client and
 * backend ends are End recorders. Assertions read each End's channels, with the s2c_ prefix
 * stripped, and its unwrapped bodies, so one test checks both who got which packet in what order
 * and what the packet held. clean runs before each test so a config file cannot leak between
 * tests, and stop shuts the proxy down afterwards.
 */
package com.bravavia.cameracircles.velocity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.bravavia.cameracircles.common.config.ServerConfigSchema;
import com.bravavia.cameracircles.common.net.packet.*;
import com.google.gson.Gson;
import com.velocitypowered.api.permission.Tristate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.velocity.VelocityPlayer;
import standin.velocity.VelocityProxy;

/** The plugin as the Velocity stand-in builds it from velocity-plugin.json, driven by framed bytes. */
class VelocityPluginTest {
    static final String C2S = "cameracircles:c2s_", S2C = "cameracircles:s2c_";
    static final Path JSON = Path.of("plugins", "cameracircles", "server.json");
    static final byte[] HELLO = new HelloC2S(1).encode();

    VelocityProxy proxy;

    /** One end of a player's connection (client or backend): keeps each (channel, bytes) it gets. */
    static final class End implements BiConsumer<String, byte[]> {
        final List<String> channels = new ArrayList<>();
        final List<byte[]> data = new ArrayList<>();

        @Override
        public void accept(String channel, byte[] bytes) {
            // Only the s2c_ prefix is stripped, so any other name stays whole: a forwarded client
            // packet shows as cameracircles:c2s_hello on a backend End.
            channels.add(channel.replace(S2C, ""));
            data.add(bytes);
        }

        byte[] body(int i) {
            // Removes the VarInt length prefix the plugin writes (two bytes for a 300-byte body),
            // leaving bytes that a packet's decode accepts directly.
            return VarInt.unwrap(data.get(i));
        }
    }

    @BeforeEach
    void clean() throws IOException {
        if (!Files.exists(Path.of("plugins"))) return;
        try (Stream<Path> s = Files.walk(Path.of("plugins"))) {
            // Reversed order lists every child path before its parent directory, so files go
            // before the folders holding them; a server.json left by an earlier test would
            // otherwise replace the defaults.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @AfterEach
    void stop() {
        if (proxy != null) proxy.stop();
    }

    void start(String serverJson) throws Exception {
        // With null no file is written and the plugin writes its own defaults; otherwise the file
        // must exist before load for the plugin to read it.
        if (serverJson != null) {
            Files.createDirectories(JSON.getParent());
            Files.writeString(JSON, serverJson);
        }
        proxy = new VelocityProxy();
        proxy.load(getClass().getClassLoader());
        proxy.start();
    }

    VelocityPlayer join(String name, String backend, End client, End server) {
        // A name-based UUID gives each name the same id on every run, so relay packets can be
        // compared against getUniqueId.
        return proxy.connect(name, UUID.nameUUIDFromBytes(name.getBytes(UTF_8)), backend, client, server);
    }

    static void send(VelocityPlayer p, String channel, byte[] body) {
        // The plugin's channels expect a VarInt length before the packet; tests that want a
        // malformed frame call fromClient directly instead.
        p.fromClient(C2S + channel, VarInt.frame(body));
    }

    @Test
    void initWritesDefaultsAndRegistersChannels() throws Exception {
        start(null);
        // With no file present, the written default allows 16 concurrent streams.
        assertEquals(16, new Gson().fromJson(Files.readString(JSON), ServerConfigSchema.class).maxConcurrentStreams);
        End a = new End(), backend = new End();
        send(join("alice", "lobby", a, backend), "hello", HELLO);
        assertEquals(new SettingsSyncS2C(640, 480, 15, 800, true), SettingsSyncS2C.decode(a.body(0)));
        // The plugin answers hello itself and does not forward it to the backend.
        assertEquals(List.of(), backend.channels);
    }

    @Test
    void helloSettingsFollowPermissionThenReplay() throws Exception {
        start(null);
        End a = new End(), b = new End();
        VelocityPlayer alice = join("alice", "lobby", a, new End()), bob = join("bob", "survival", b, new End());
        bob.setPermission("cameracircles.use", Tristate.FALSE);
        send(alice, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        send(alice, "hello", HELLO);
        // A sender gets no relay of its own stream_start, only the settings reply to its hello.
        assertEquals(List.of("settings"), a.channels);
        assertTrue(SettingsSyncS2C.decode(a.body(0)).broadcastAllowed());
        send(bob, "hello", HELLO);
        // Bob gets alice's start as it happens, before his own hello; the hello then brings
        // settings followed by a replay of the stream already running.
        assertEquals(List.of("stream_start", "settings", "stream_start"), b.channels);
        // Denying cameracircles.use turns broadcastAllowed off, yet bob still receives streams.
        assertFalse(SettingsSyncS2C.decode(b.body(1)).broadcastAllowed());
        assertEquals(new RelayStreamStartS2C(alice.getUniqueId(), 320, 240, 10), RelayStreamStartS2C.decode(b.body(2)));
    }

    @Test
    void relayToEveryProxyPlayerWithCapsConcurrencyAndBitrate() throws Exception {
        start("{\"maxConcurrentStreams\": 1, \"maxBitrateKbps\": 32}");
        End a = new End(), b = new End(), c = new End();
        VelocityPlayer alice = join("alice", "lobby", a, new End()), bob = join("bob", "survival", b, new End());
        VelocityPlayer carol = join("carol", "lobby", c, new End());
        carol.setPermission("cameracircles.use", Tristate.FALSE);
        // Carol lacks permission, so her start is dropped, but she still receives every relay, as
        // the last assertions show.
        send(carol, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        // 1920x1080 at 60 is above the defaults, so the relay carries 640x480 at 15 instead.
        send(alice, "stream_start", new StreamStartC2S(1920, 1080, 60).encode());
        // The single concurrent stream slot is held by alice, so bob's start and his frame_meta
        // relay nothing.
        send(bob, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        send(bob, "frame_meta", new FrameMetaC2S(1, 1, 3, 5L).encode());
        send(alice, "frame_meta", new FrameMetaC2S(7, 2, 5000, 9L).encode());
        send(alice, "frame_chunk", new FrameChunkC2S(7, 0, new byte[] {1, 2}).encode());
        // Under the 32 kbps cap this 4096-byte chunk is not relayed, while the 2-byte chunk before
        // it is.
        send(alice, "frame_chunk", new FrameChunkC2S(7, 1, new byte[4096]).encode());
        send(alice, "stream_stop", new StreamStopC2S().encode());
        // A second stop for a stream already stopped relays nothing more.
        send(alice, "stream_stop", new StreamStopC2S().encode());
        assertEquals(List.of(), a.channels);
        assertEquals(List.of("stream_start", "frame_meta", "frame_chunk", "stream_stop"), b.channels);
        assertEquals(b.channels, c.channels);
        UUID id = alice.getUniqueId();
        assertEquals(new RelayStreamStartS2C(id, 640, 480, 15), RelayStreamStartS2C.decode(b.body(0)));
        assertEquals(new RelayFrameMetaS2C(id, 7, 2, 5000, 9L), RelayFrameMetaS2C.decode(b.body(1)));
        assertArrayEquals(new byte[] {1, 2}, RelayFrameChunkS2C.decode(b.body(2)).payload());
        assertEquals(new RelayStreamStopS2C(id), RelayStreamStopS2C.decode(b.body(3)));
    }

    @Test
    void ourChannelsHandledOthersForwarded() throws Exception {
        start(null);
        End a = new End(), backend = new End(), b = new End();
        VelocityPlayer alice = join("alice", "lobby", a, backend);
        join("bob", "lobby", b, new End());
        send(alice, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        // 0x80 is a VarInt cut short, so this hello gives no settings reply and is not forwarded
        // either.
        alice.fromClient(C2S + "hello", new byte[] {(byte) 0x80});
        // A declared length of 9 with only one byte behind it.
        alice.fromClient(C2S + "frame_meta", new byte[] {9, 1});
        // Twenty-eight set bits then 0x07 decode to Integer.MAX_VALUE, a length with no body after
        // it.
        alice.fromClient(C2S + "frame_meta", new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07});
        // Packets on the plugin's channels that come from the backend are dropped, whether named
        // s2c_ or c2s_: neither alice nor bob sees them.
        alice.fromServer(S2C + "settings", VarInt.frame(new SettingsSyncS2C(1, 1, 1, 1, true).encode()));
        alice.fromServer(C2S + "stream_stop", VarInt.frame(new StreamStopC2S().encode()));
        // Channels that are not the plugin's pass through untouched in both directions.
        alice.fromClient("minecraft:brand", new byte[] {1});
        alice.fromServer("other:news", new byte[] {2});
        assertEquals(List.of("minecraft:brand"), backend.channels);
        assertEquals(List.of("other:news"), a.channels);
        assertEquals(List.of("stream_start"), b.channels);
    }

    @Test
    void disconnectRelayedThenShutdownUnregisters() throws Exception {
        start(null);
        End b = new End(), backend = new End();
        VelocityPlayer alice = join("alice", "lobby", new End(), new End()), bob = join("bob", "lobby", b, backend);
        send(alice, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        // Leaving with a stream running relays a stream_stop for it to the other players.
        alice.disconnect();
        assertEquals(List.of("stream_start", "stream_stop"), b.channels);
        assertEquals(new RelayStreamStopS2C(alice.getUniqueId()), RelayStreamStopS2C.decode(b.body(1)));
        proxy.stop();
        // Cleared so the AfterEach stop is not called again on a stopped proxy.
        proxy = null;
        send(bob, "hello", HELLO);
        // Once stopped, the plugin no longer claims its channels, so hello goes to the backend
        // under its full name and bob gets no reply.
        assertEquals(List.of(C2S + "hello"), backend.channels);
        assertEquals(2, b.channels.size());
    }

    @Test
    void varIntFraming() {
        byte[] framed = VarInt.frame(new byte[300]);
        assertEquals(302, framed.length);
        // 300 is 0b1_0010_1100: its low seven bits 0x2C plus the continuation bit give 0xAC, and
        // 300 >> 7 = 2 is the last byte.
        assertArrayEquals(new byte[] {(byte) 0xAC, 0x02}, new byte[] {framed[0], framed[1]});
        assertArrayEquals(new byte[] {0}, VarInt.frame(new byte[0]));
        // A negative value is written as its unsigned 32 bits, which needs all five bytes.
        assertEquals(5, VarInt.write(-1).length);
        // Bytes past the declared length are ignored rather than rejected.
        assertArrayEquals(new byte[] {7}, VarInt.unwrap(new byte[] {1, 7, 9}));
        // Rejected in turn: no bytes, a cut-off VarInt, a length of 3 with two bytes behind it, a
        // length of -1 (all 32 bits set), and a VarInt running to a sixth byte.
        for (byte[] bad : List.of(new byte[0], new byte[] {(byte) 0x80}, new byte[] {3, 1, 2},
                new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F, 1},
                new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0})) {
            assertThrows(IllegalArgumentException.class, () -> VarInt.unwrap(bad));
        }
    }
}
