/*
 * Loads the plugin from the test classpath into a PaperServer and drives it with framed plugin
 * messages from PaperPlayer connections, recording what each Client receives per channel. Every
 * test starts from a working directory cleared of plugins, config and spigot.yml, may write
 * server.json first, and captures stdout during start so the banner can be asserted. A player must
 * register its listening channels through minecraft:register before it receives anything; bodies
 * it sends are framed with VarInt.frame and replies are unwrapped and decoded with the packet
 * records.
 */
package com.bravavia.cameracircles.paper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.bravavia.cameracircles.common.config.ServerConfigSchema;
import com.bravavia.cameracircles.common.net.packet.*;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/** The plugin as the Paper stand-in loads it from plugin.yml, driven by clients' framed bytes. */
class PaperPluginTest {
    /**
     * Client-to-server channels are C2S plus a suffix such as hello; Client strips the S2C prefix,
     * so its channels list holds suffixes like settings.
     */
    static final String C2S = "cameracircles:c2s_", S2C = "cameracircles:s2c_";
    /**
     * A relative path, resolved against the working directory like the config folder and
     * spigot.yml that the banner reads, which is why clean() deletes all three.
     */
    static final Path JSON = Path.of("plugins", "CameraCircles", "server.json");

    PaperServer server;

    /** A client: keeps each (channel, unframed body) it receives. */
    static final class Client implements BiConsumer<String, byte[]> {
        final List<String> channels = new ArrayList<>();
        final List<byte[]> bodies = new ArrayList<>();

        @Override
        public void accept(String channel, byte[] data) {
            channels.add(channel.substring(S2C.length()));
            // VarInt.unwrap throws on a bad prefix, so malformed framing from the plugin fails the
            // test at the point of sending.
            bodies.add(VarInt.unwrap(data));
        }

        void clear() {
            channels.clear();
            bodies.clear();
        }
    }

    @BeforeEach
    void clean() throws IOException {
        // These paths are shared by every test in the working directory, so leftovers would change
        // later defaults and banner output.
        for (String f : List.of("plugins", "config", "spigot.yml")) {
            if (!Files.exists(Path.of(f))) continue;
            try (Stream<Path> s = Files.walk(Path.of(f))) {
                // Reverse order visits children before their directories, since File.delete cannot
                // remove a non-empty directory.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    static String stdout(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The finally block restores the real stream even if r throws; the captured text is then
        // echoed so it still appears in the test log.
        System.setOut(new PrintStream(buf, true, UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        out.print(buf.toString(UTF_8));
        return buf.toString(UTF_8);
    }

    /**
     * With serverJson null no file is written, so the plugin creates server.json from its
     * defaults.
     */
    String start(boolean online, String serverJson) throws IOException {
        if (serverJson != null) {
            Files.createDirectories(JSON.getParent());
            Files.writeString(JSON, serverJson);
        }
        return stdout(() -> {
            server = new PaperServer(online);
            try {
                server.load(getClass().getClassLoader());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server.start();
        });
    }

    PaperPlayer join(String name, Client c, String... listens) {
        // nameUUIDFromBytes gives each name the same UUID on every run.
        PaperPlayer p = server.connect(name, UUID.nameUUIDFromBytes(name.getBytes(UTF_8)), c);
        if (listens.length == 0) listens = new String[] {"settings", "stream_start", "stream_stop", "frame_meta", "frame_chunk"};
        // The register body is full channel names joined by NUL; for listens {"settings",
        // "stream_start"} it is cameracircles:s2c_settings, a NUL, then
        // cameracircles:s2c_stream_start.
        p.fromClient("minecraft:register", (S2C + String.join("\0" + S2C, listens)).getBytes(UTF_8));
        return p;
    }

    static void send(PaperPlayer p, String channel, byte[] body) {
        p.fromClient(C2S + channel, VarInt.frame(body));
    }

    static final byte[] HELLO = new HelloC2S(1).encode();

    @Test
    void enableWritesDefaultsAndRegistersChannels() throws IOException {
        String out = start(true, null);
        assertTrue(out.contains("[OK] Plugin enabled"));
        assertFalse(out.contains("Proxy detected"));
        ServerConfigSchema saved = new Gson().fromJson(Files.readString(JSON), ServerConfigSchema.class);
        // Only the file written by the plugin is checked here; 16 is the default limit it saves.
        assertEquals(16, saved.maxConcurrentStreams);
        Client a = new Client();
        send(join("alice", a), "hello", HELLO);
        // The first reply to hello is the settings sync carrying the default limits and broadcast
        // allowed.
        assertEquals(new SettingsSyncS2C(640, 480, 15, 800, true), SettingsSyncS2C.decode(a.bodies.get(0)));
    }

    @Test
    void editedConfigIsClamped() throws IOException {
        // The asserted reply shows width 5000 cut to 640, fps 99 to 30 and bitrate 1 raised to 32,
        // while the untouched height stays 480.
        start(true, "{\"maxWidth\": 5000, \"maxFps\": 99, \"maxBitrateKbps\": 1}");
        Client a = new Client();
        send(join("alice", a), "hello", HELLO);
        assertEquals(new SettingsSyncS2C(640, 480, 30, 32, true), SettingsSyncS2C.decode(a.bodies.get(0)));
    }

    /** Precedence: paper-global.yml, then spigot.yml, then offline mode. */
    @Test
    void bannerProxyHintOrder() throws IOException {
        String velocityOn = "proxies:\n  velocity:\n    enabled: true\n";
        String velocityOff = "proxies:\n  velocity:\n    enabled: false\n";
        String bungee = "settings:\n  bungeecord: true\n";
        assertEquals("Velocity (paper-global.yml)", hint(false, velocityOn, bungee));
        // Velocity is disabled in paper-global.yml, so the bungeecord flag in spigot.yml decides.
        assertEquals("BungeeCord (paper-global.yml / spigot.yml)", hint(false, velocityOff, bungee));
        assertEquals("offline-mode = false", hint(false, velocityOff, "settings:\n  bungeecord: false\n"));
        // Online mode with no proxy flags prints no hint line, which hint reports as an empty
        // string.
        assertEquals("", hint(true, velocityOff, null));
    }

    String hint(boolean online, String paperGlobal, String spigot) throws IOException {
        // Each hint call restarts the server within one test, so the files are cleared here rather
        // than only by @BeforeEach.
        clean();
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "paper-global.yml"), paperGlobal);
        if (spigot != null) Files.writeString(Path.of("spigot.yml"), spigot);
        String out = start(online, null);
        server.stop();
        int i = out.indexOf("Proxy detected: ");
        // 16 is the length of "Proxy detected: ", so the result is the label up to the end of that
        // line.
        return i < 0 ? "" : out.substring(i + 16, out.indexOf('\n', i));
    }

    @Test
    void helloSendsSettingsThenReplaysOthersStreams() throws IOException {
        start(true, null);
        Client a = new Client(), b = new Client();
        PaperPlayer alice = join("alice", a), bob = join("bob", b);
        // Without broadcast permission bob's settings report broadcastAllowed false, yet he still
        // gets replays of other players' streams.
        bob.setPermission(PaperNetwork.PERM_BROADCAST, false);
        send(alice, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        // Drops what bob received from alice's live start, so only the replies to his hello
        // remain.
        b.clear();
        send(bob, "hello", HELLO);
        assertEquals(List.of("settings", "stream_start"), b.channels);
        assertFalse(SettingsSyncS2C.decode(b.bodies.get(0)).broadcastAllowed());
        assertEquals(new RelayStreamStartS2C(alice.getUniqueId(), 320, 240, 10), RelayStreamStartS2C.decode(b.bodies.get(1)));
        send(alice, "hello", HELLO);
        // Alice's own active stream is not replayed to her, so she receives only settings.
        assertEquals(List.of("settings"), a.channels);
    }

    @Test
    void startCappedAndRefusedWithoutPermissionOrCapacity() throws IOException {
        start(true, "{\"maxConcurrentStreams\": 1}");
        Client a = new Client(), b = new Client(), c = new Client();
        PaperPlayer alice = join("alice", a), bob = join("bob", b), carol = join("carol", c);
        carol.setPermission(PaperNetwork.PERM_BROADCAST, false);
        // Carol lacks permission, so her start is refused and nothing reaches bob.
        send(carol, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        assertEquals(List.of(), b.channels);
        send(alice, "stream_start", new StreamStartC2S(1920, 1080, 60).encode());
        // The 1920x1080 request at 60 fps is relayed as 640x480 at 15, the default limits.
        assertEquals(new RelayStreamStartS2C(alice.getUniqueId(), 640, 480, 15), RelayStreamStartS2C.decode(b.bodies.get(0)));
        // Alice holds the only stream slot, so bob's start is refused and alice hears nothing.
        send(bob, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        assertEquals(List.of(), a.channels);
        // A second start from the player already holding the slot is accepted and relayed again.
        send(alice, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        assertEquals(List.of("stream_start", "stream_start"), b.channels);
    }

    @Test
    void framesGoToListeningPeersInRangeUnderBitrate() throws IOException {
        start(true, "{\"maxViewerDistance\": 10, \"maxBitrateKbps\": 32}");
        Client a = new Client(), near = new Client(), far = new Client(), deaf = new Client(), nether = new Client();
        PaperPlayer alice = join("alice", a), bob = join("bob", near);
        // Carol stands 11 blocks away, past the 10-block limit, and erin is in another world;
        // neither should receive anything.
        join("carol", far).teleport(new Location(server.world("world"), 11, 64, 0));
        join("erin", nether).teleport(new Location(server.world("world_nether"), 0, 64, 0));
        // Dave listens only for settings and stream_start, so he sees the start but no frame data.
        join("dave", deaf, "settings", "stream_start");
        // Bob has no active stream, so his frame_meta is dropped rather than relayed.
        send(bob, "frame_meta", new FrameMetaC2S(1, 1, 3, 5L).encode());
        send(alice, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        send(alice, "frame_meta", new FrameMetaC2S(7, 2, 5000, 9L).encode());
        send(alice, "frame_chunk", new FrameChunkC2S(7, 0, new byte[] {1, 2}).encode());
        // Only one frame_chunk reaches bob: the 2-byte chunk passes, while this 4096-byte one is
        // held back under the 32 kbps cap.
        send(alice, "frame_chunk", new FrameChunkC2S(7, 1, new byte[4096]).encode());
        assertEquals(List.of("stream_start", "frame_meta", "frame_chunk"), near.channels);
        assertEquals(new RelayFrameMetaS2C(alice.getUniqueId(), 7, 2, 5000, 9L), RelayFrameMetaS2C.decode(near.bodies.get(1)));
        RelayFrameChunkS2C chunk = RelayFrameChunkS2C.decode(near.bodies.get(2));
        assertArrayEquals(new byte[] {1, 2}, chunk.payload());
        assertEquals(alice.getUniqueId(), chunk.senderId());
        assertEquals(List.of(), far.channels);
        assertEquals(List.of(), nether.channels);
        assertEquals(List.of("stream_start"), deaf.channels);
    }

    @Test
    void stopAndQuitRelayedOnce() throws IOException {
        start(true, null);
        Client a = new Client(), b = new Client();
        PaperPlayer alice = join("alice", a), carol = join("carol", new Client());
        join("bob", b);
        send(alice, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        send(alice, "stream_stop", new StreamStopC2S().encode());
        // The repeated stop is for a stream already stopped and produces no second relay.
        send(alice, "stream_stop", new StreamStopC2S().encode());
        send(alice, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        // Quitting while streaming relays a stop; carol never streamed, so her quit relays
        // nothing.
        alice.quit();
        carol.quit();
        assertEquals(List.of("stream_start", "stream_stop", "stream_start", "stream_stop"), b.channels);
        assertEquals(new RelayStreamStopS2C(alice.getUniqueId()), RelayStreamStopS2C.decode(b.bodies.get(3)));
    }

    @Test
    void malformedMessagesAreDropped() throws IOException {
        start(true, null);
        Client b = new Client();
        PaperPlayer alice = join("alice", new Client());
        join("bob", b);
        // Three bad inputs: a lone continuation byte, a prefix declaring 12 body bytes with 3
        // present, and a correctly framed body too short for StreamStartC2S.
        alice.fromClient(C2S + "stream_start", new byte[] {(byte) 0x80});
        alice.fromClient(C2S + "stream_start", new byte[] {12, 0, 0, 1});
        send(alice, "stream_start", new byte[] {0, 0, 1});
        assertEquals(List.of(), b.channels);
        // A valid start afterwards still goes through, so the dropped messages left alice's
        // session usable.
        send(alice, "stream_start", new StreamStartC2S(320, 240, 10).encode());
        assertEquals(List.of("stream_start"), b.channels);
    }

    @Test
    void disableUnregistersChannels() throws IOException {
        start(true, null);
        Client a = new Client();
        PaperPlayer alice = join("alice", a);
        String out = stdout(server::stop);
        server = null;
        assertTrue(out.contains("Camera Circles disabled."));
        // After disable a hello from the still-connected player prints nothing and gets no reply.
        assertEquals("", stdout(() -> send(alice, "hello", HELLO)));
        assertEquals(List.of(), a.channels);
    }

    @Test
    void varIntFraming() {
        byte[] framed = VarInt.frame(new byte[300]);
        assertEquals(302, framed.length);
        // 300 is 0b100101100: the low seven bits 0x2C with the continuation bit give 0xAC, and the
        // remaining 2 follows.
        assertArrayEquals(new byte[] {(byte) 0xAC, 0x02}, new byte[] {framed[0], framed[1]});
        assertArrayEquals(new byte[] {0}, VarInt.frame(new byte[0]));
        assertEquals(5, VarInt.write(-1).length);
        // The prefix declares 1 byte, so 7 is returned and the trailing 9 is ignored.
        assertArrayEquals(new byte[] {7}, VarInt.unwrap(new byte[] {1, 7, 9}));
        // Cases in order: empty buffer, unterminated prefix, length 3 with 2 bytes left, a prefix
        // decoding to -1, and five continuation bytes, which exceed the 35-bit limit.
        for (byte[] bad : List.of(new byte[0], new byte[] {(byte) 0x80}, new byte[] {3, 1, 2},
                new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F, 1},
                new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0})) {
            assertThrows(IllegalArgumentException.class, () -> VarInt.unwrap(bad));
        }
    }
}
