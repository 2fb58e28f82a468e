/*
 * Tests the client side of the mod end to end: a ClientHost with the mod loaded once from the
 * classpath joins a FabricServerHost started for each test, and Peer plays a second modded player
 * by sending codec-encoded payloads straight to that server. Every test starts from an empty
 * config and default key bindings (defaults), and leave() disconnects, stops the server and waits
 * for the capture thread to finish so the webcam is closed before the next test. Everything the
 * client sends passes through connect(), which records the channel in sent. until() keeps ticking
 * the client while it polls for work done on other threads, such as capture and decoding.
 */
package com.bravavia.cameracircles.fabric.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravavia.cameracircles.common.config.ClientConfigSchema.BroadcastAutoStart;
import com.bravavia.cameracircles.common.config.ClientConfigSchema.CircleDisplayMode;
import com.bravavia.cameracircles.common.config.ClientConfigSchema.SelfCircleVisibility;
import com.bravavia.cameracircles.common.net.packet.FrameChunkC2S;
import com.bravavia.cameracircles.common.net.packet.FrameMetaC2S;
import com.bravavia.cameracircles.common.net.packet.RelayFrameChunkS2C;
import com.bravavia.cameracircles.common.net.packet.RelayFrameMetaS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStartS2C;
import com.bravavia.cameracircles.common.net.packet.SettingsSyncS2C;
import com.bravavia.cameracircles.common.net.packet.StreamStartC2S;
import com.bravavia.cameracircles.common.net.packet.StreamStopC2S;
import com.bravavia.cameracircles.fabric.FabricPayloads;
import com.bravavia.cameracircles.fabric.client.capture.FrameEncoder;
import com.bravavia.cameracircles.fabric.client.capture.WebcamSender;
import com.bravavia.cameracircles.fabric.client.gui.Dropdown;
import com.bravavia.cameracircles.fabric.client.gui.WarningIcon;
import com.bravavia.cameracircles.fabric.client.render.CircleRegistry;
import com.mojang.blaze3d.platform.InputConstants;
import com.bravavia.shadowed.sarxos.webcam.Webcam;
import com.bravavia.shadowed.sarxos.webcam.ds.dummy.WebcamDummyDriver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.minecraft.FabricServerHost;
import standin.minecraft.client.ClientHost;

/** FC1-FC10: the mod loaded from fabric.mod.json by the stand-in client, joined to the stand-in server. */
class FabricClientJobsTest {
    /**
     * Name-based UUIDs come from the name's bytes, so ALICE and BOB are the same in every run and
     * match the ids the server derives for the same names.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("Alice".getBytes(UTF_8));
    private static final UUID BOB = UUID.nameUUIDFromBytes("Bob".getBytes(UTF_8));
    /**
     * Prefix of every clientbound channel; Peer and the registration checks append the packet name
     * to it.
     */
    private static final String S2C = "cameracircles:s2c_";

    /**
     * Static, so one game directory is shared by all tests; defaults() rewrites the client config
     * in it before each test.
     */
    @TempDir static Path dir;
    private static ClientHost client;
    /**
     * Captured in startGame before any test overwrites the config with "{}", so fc1 can still see
     * what the mod's init wrote.
     */
    private static boolean configWrittenAtInit;
    /** The channels the client sent to the server. */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /** How long the client's connection holds each frame_meta before sending it on. */
    private volatile long metaPauseMs;
    private FabricServerHost server;

    @BeforeAll
    static void startGame() throws Exception {
        // The driver is set before the mods load. Its two dummy cameras are what the device
        // dropdown in fc9 lists below "Automatic", and what broadcasts capture from.
        Webcam.setDriver(new WebcamDummyDriver(2));
        client = new ClientHost(dir, "Alice", ALICE);
        client.loadMods(FabricClientJobsTest.class.getClassLoader());
        // The config file exists only if the mod wrote it during loadMods; 60 is the jpegQuality
        // it holds when nothing else is set.
        configWrittenAtInit = Files.readString(config()).contains("\"jpegQuality\": 60");
    }

    private static Path config() { return dir.resolve("config/cameracircles-client.json"); }

    @BeforeEach
    void defaults() throws Exception {
        // An empty JSON object followed by load() puts every config field back to its default,
        // undoing the changes made by the previous test.
        Files.writeString(config(), "{}");
        ClientConfig.load();
        // Fields that fc8 and fc9 rebind are set back to their default keys, and resetMapping
        // rebuilds the key lookup so key presses find them again.
        KeyBindings.DEFAULTS.forEach(KeyMapping::setKey);
        KeyMapping.resetMapping();
    }

    @AfterEach
    void leave() throws InterruptedException {
        client.disconnect();
        // server is null in fc1, fc3 and the other tests that never call join().
        if (server != null) server.stop();
        // The capture thread closes its webcam on its way out; the next broadcast opens it again.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("CameraCircles-Capture")) t.join(5000);
    }

    /** Joins a stand-in server with that server config and handles what it sent. */
    private void join(String serverConfig) throws Exception {
        // The server reads its config when it starts, so the file has to be in place before
        // FabricServerHost is built and started.
        Files.writeString(dir.resolve("config/cameracircles-server.json"), serverConfig);
        server = new FabricServerHost(dir);
        server.start();
        connect(server.connect("Alice", ALICE, client::receive));
        // Alice's entity id comes from the server, and she is placed at (0, 64, 0); fc6 relies on
        // that when it puts Bob 2 blocks away.
        client.joined(server.entityId("Alice"), 0, 64, 0);
        // A tick makes the client handle the packets the server sent on join, such as settings.
        client.tick();
    }

    private void connect(BiConsumer<String, byte[]> toServer) {
        // Every client send goes through here: the channel is recorded first, and then the data is
        // forwarded to the server.
        client.connect((channel, data) -> {
            sent.add(channel);
            try {
                // Only frame_meta is held back, and only while metaPauseMs is nonzero. Because the
                // channel is recorded before the pause, fc4 can see a meta that is still waiting
                // while its chunk has not been sent.
                Thread.sleep(channel.endsWith("frame_meta") ? metaPauseMs : 0);
            } catch (InterruptedException e) {
                // An interrupted pause becomes an unchecked exception, because BiConsumer cannot
                // throw a checked one.
                throw new IllegalStateException(e);
            }
            toServer.accept(channel, data);
        });
    }

    /** Bob, another player with the mod, as raw bytes; the client sees him at (2, 64, 0). */
    private final class Peer {
        /**
         * channels and bodies are parallel lists, so the same index holds one packet's channel and
         * its body. Copy-on-write lists let tests read them while relayed frames are still
         * arriving.
         */
        final List<String> channels = new CopyOnWriteArrayList<>();
        final List<byte[]> bodies = new CopyOnWriteArrayList<>();
        final BiConsumer<String, byte[]> toServer;
        /**
         * Incremented before each frame, so Bob's first frame id is 1.
         */
        int frameId;

        Peer() {
            toServer = server.connect("Bob", BOB, (channel, data) -> {
                // The codec's framing: a VarInt length, then the packet record's bytes.
                FriendlyByteBuf buf = new FriendlyByteBuf(data);
                byte[] body = new byte[buf.readVarInt()];
                buf.readBytes(body);
                bodies.add(body);
                channels.add(channel);
            });
            // Bob registers only the four stream channels; without registering, the server would
            // relay nothing to him.
            toServer.accept("minecraft:register", String.join("\0", S2C + "stream_start", S2C + "stream_stop",
                    S2C + "frame_meta", S2C + "frame_chunk").getBytes(UTF_8));
            client.addPlayer("Bob", BOB, server.entityId("Bob"), 2, 64, 0);
        }

        void send(CustomPacketPayload payload) {
            // The serverbound registry encodes the payload with its codec, giving the
            // VarInt-length framing that the receive callback above strips off.
            toServer.accept(payload.type().id().toString(), PayloadTypeRegistry.serverboundPlay().encode(payload));
        }

        /**
         * Announces a 96x48 stream at 10 fps. Tests call it again after a stop or a mute to begin
         * a fresh stream.
         */
        void start() { send(new FabricPayloads.StreamStartC2SPayload(new StreamStartC2S(96, 48, 10).encode())); }

        /** A 96x48 frame of that colour with a blue band down its left 16 pixels; the client handles it. */
        void frame(Color color) {
            byte[] jpeg = jpeg(color, 96, 48);
            // The whole JPEG goes in one chunk, so the meta reports 1 chunk and totalBytes equal
            // to the JPEG's length.
            send(new FabricPayloads.FrameMetaC2SPayload(new FrameMetaC2S(++frameId, 1, jpeg.length, 0).encode()));
            send(new FabricPayloads.FrameChunkC2SPayload(new FrameChunkC2S(frameId, 0, jpeg).encode()));
            // The tick lets the client assemble and decode the relayed frame into Bob's textures.
            client.tick();
        }

        List<byte[]> got(String channel) {
            List<byte[]> out = new ArrayList<>();
            for (int i = 0; i < channels.size(); i++) if (channels.get(i).equals(S2C + channel)) out.add(bodies.get(i));
            return out;
        }
    }

    private static byte[] jpeg(Color color, int w, int h) {
        // ARGB is used on purpose, so encodeJpeg has to take its conversion path for images with
        // alpha.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        var g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 16, h);
        g.dispose();
        return FrameEncoder.encodeJpeg(img, 90);
    }

    private static BufferedImage texture(String path) {
        // Circle textures are registered under the cameracircles namespace with the player UUID in
        // the path; uploaded() gives back the image that was uploaded.
        return Minecraft.getInstance().getTextureManager().getTexture(Identifier.parse("cameracircles:" + path)).uploaded();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, which is about 10 seconds, and ticks the client
        // each time so packets and decoded frames are handled. The final assert fails the test if
        // the condition never came true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            client.tick();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean hasFrame(UUID player) {
        // A lastFrameMs above 0 means at least one frame was decoded for that player, not just
        // that a stream was started.
        return CircleRegistry.get(player) != null && CircleRegistry.get(player).lastFrameMs() > 0;
    }

    private static List<AbstractWidget> widgets() { return Minecraft.getInstance().screen.children(); }

    private static <T> List<T> widgets(Class<T> type) {
        return widgets().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static List<AbstractWidget> widgets(String label) {
        return widgets().stream().filter(w -> w.getMessage().getString().equals(label)).toList();
    }

    private static AbstractWidget widget(String label) { return widgets(label).get(0); }

    /**
     * Clicks 2 px inside the widget's left edge at its vertical middle and asserts the screen
     * handled the click.
     */
    private static void click(AbstractWidget w) { assertTrue(client.click(w.getX() + 2, w.getY() + w.getHeight() / 2.0)); }

    private static void press(String key) {
        client.pressKey(key);
        client.tick();
    }

    /** Centre of a quad line's four corners. */
    private static double[] centre(String quad) {
        // Removes everything except digits, minus signs, dots, commas and spaces, then splits on
        // commas and spaces. The last 12 numbers are the four corners' x, y and z.
        String[] n = quad.replaceAll("[^-0-9., ]", "").trim().split("[ ,]+");
        double[] c = new double[3];
        // Index i % 3 picks the axis, and each corner adds a quarter. For example, x values 1, 3,
        // 3 and 1 give a centre x of 2.
        for (int i = 0; i < 12; i++) c[i % 3] += Double.parseDouble(n[n.length - 12 + i]) / 4;
        return c;
    }

    @Test
    void fc1InitWritesConfigRegistersKeysAndReceivers() {
        assertTrue(configWrittenAtInit);
        // The exact list and its order matter: these three mappings are expected, and no others.
        assertEquals(List.of("key.cameracircles.settings", "key.cameracircles.toggle", "key.cameracircles.toggle_circles"),
                Minecraft.getInstance().options.keyMappings.stream().map(KeyMapping::getName).toList());
        List<String> registered = new ArrayList<>();
        // Connecting makes the client send minecraft:register, which lists its receivers separated
        // by NUL; the sink collects those names.
        client.connect((channel, data) -> registered.addAll(Arrays.asList(new String(data, UTF_8).split("\0"))));
        assertEquals(Set.of(S2C + "settings", S2C + "stream_start", S2C + "stream_stop", S2C + "frame_meta",
                S2C + "frame_chunk"), Set.copyOf(registered));
    }

    @Test
    void fc2JoinSaysHelloStoresSettingsAndRevokedPermissionStopsSender() throws Exception {
        // ALWAYS starts a broadcast on join whatever the last state was, so the sender should be
        // running right after join.
        ClientConfig.get().autoStart = BroadcastAutoStart.ALWAYS;
        join("{\"maxWidth\": 200, \"maxFps\": 12}");
        assertTrue(sent.contains("cameracircles:c2s_hello"));
        // Fields not set in the server config fall back to their defaults, here 480 and 800 next
        // to the configured 200 and 12.
        assertEquals(new SettingsSyncS2C(200, 480, 12, 800, true), ClientLimits.get());
        assertTrue(WebcamSender.get().isRunning());
        until(() -> hasFrame(ALICE));
        // The settings payload's last field is false here; receiving it must stop a running sender
        // and tell the server the stream stopped.
        client.receive(S2C + "settings", PayloadTypeRegistry.clientboundPlay().encode(
                new FabricPayloads.SettingsS2CPayload(new SettingsSyncS2C(640, 480, 30, 2000, false).encode())));
        client.tick();
        assertFalse(WebcamSender.get().isRunning());
        assertTrue(sent.contains("cameracircles:c2s_stream_stop"));
    }

    @Test
    void autoStartOnJoinFollowsPolicyAndLastState() throws Exception {
        // Each row is the auto-start policy, the saved broadcastEnabled state and whether the
        // sender should run after join. NEVER ignores a saved true, RESUME follows the saved
        // state, and ALWAYS starts even when it was off.
        Object[][] cases = {{BroadcastAutoStart.NEVER, true, false}, {BroadcastAutoStart.RESUME, true, true},
                {BroadcastAutoStart.RESUME, false, false}, {BroadcastAutoStart.ALWAYS, false, true}};
        for (Object[] c : cases) {
            ClientConfig.get().autoStart = (BroadcastAutoStart) c[0];
            ClientConfig.get().broadcastEnabled = (Boolean) c[1];
            join("{}");
            assertEquals(c[2], WebcamSender.get().isRunning(), Arrays.toString(c));
            // Waiting for a frame makes sure the capture thread has opened the webcam before
            // leave() joins it.
            if (WebcamSender.get().isRunning()) until(() -> hasFrame(ALICE));
            // leave() is called directly so the next case joins a fresh server; @AfterEach runs it
            // once more after the loop.
            leave();
        }
    }

    @Test
    void fc3WithoutTheServerModChatWarnsAfterThreeSecondsAndKShowsMissingScreen() throws Exception {
        long joined = System.currentTimeMillis();
        // The sink drops every packet, so the client joins a server that never answers or sends
        // settings.
        connect((channel, data) -> {});
        client.joined(1, 0, 64, 0);
        press("K");
        assertTrue(client.screen().startsWith("ServerMissingScreen"));
        // saveScreen returns the text drawn on the screen, which lets the test check the message
        // without reading pixels.
        assertTrue(client.saveScreen(dir.resolve("missing.png"), 0, 0)
                .containsAll(List.of("Camera Circles", "This server does not have Camera Circles installed.")));
        click(widget("Done"));
        assertNull(client.screen());
        // Sleeps until 2.7 s after the join; the tick must not yet produce the warning. Another
        // 400 ms brings it to about 3.1 s, after which the chat line has to appear.
        Thread.sleep(joined + 2700 - System.currentTimeMillis());
        client.tick();
        assertEquals(List.of(), client.chat());
        Thread.sleep(400);
        client.tick();
        assertEquals(List.of("This server does not have Camera Circles installed."), client.chat());
    }

    @Test
    void fc4BroadcastSendsClampedStartAndJpegChunksShowsPreviewAndPersistsStop() throws Exception {
        // The limits are lower than what the client asks for by default, so the relayed stream
        // start shows the clamped size and fps.
        join("{\"maxWidth\": 160, \"maxHeight\": 120, \"maxFps\": 5}");
        Peer bob = new Peer();
        // Set before start() so the sender encodes at quality 30 from its first frame.
        ClientConfig.get().jpegQuality = 30;
        WebcamSender.get().start();
        // start() saves the config, so broadcastEnabled is already true on disk.
        assertTrue(Files.readString(config()).contains("\"broadcastEnabled\": true"));
        assertEquals(new RelayStreamStartS2C(ALICE, 160, 120, 5), RelayStreamStartS2C.decode(bob.got("stream_start").get(0)));
        until(() -> !bob.got("frame_chunk").isEmpty() && hasFrame(ALICE));
        RelayFrameChunkS2C chunk = RelayFrameChunkS2C.decode(bob.got("frame_chunk").get(0));
        RelayFrameMetaS2C meta = RelayFrameMetaS2C.decode(bob.got("frame_meta").get(0));
        // With one chunk per frame, the relayed meta has to match the chunk's frame id, report a
        // chunk count of 1, and give a byte total equal to the payload's length.
        assertEquals(List.of(chunk.frameId(), 1, chunk.payload().length), List.of(meta.frameId(), meta.totalChunks(), meta.totalBytes()));
        // The quantization tables depend only on the quality setting, so an 8x8 blank image
        // encoded at 30 must carry the same DQT as Alice's relayed frame.
        assertArrayEquals(quantTables(FrameEncoder.encodeJpeg(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), 30)),
                quantTables(chunk.payload()));
        assertTrue(client.saveCircleTexture(ALICE, dir.resolve("preview.png")));
        // Stopped while a frame is on its way: the frame goes out before the stop, and its preview
        // does not bring the circle back.
        metaPauseMs = 300;
        // A frame_meta as the last recorded send means a meta is being held for 300 ms and its
        // chunk is not sent yet, so the stop below lands with a frame still in flight.
        until(() -> sent.get(sent.size() - 1).endsWith("frame_meta"));
        WebcamSender.get().stop();
        // Bob gets exactly one stream_stop for a single stop() call.
        assertEquals(1, bob.got("stream_stop").size());
        assertTrue(Files.readString(config()).contains("\"broadcastEnabled\": false"));
        // The capture thread is finished once no dummy webcam is still open.
        until(() -> Webcam.getWebcams().stream().noneMatch(Webcam::isOpen));
        client.tick();
        // The last thing sent is the stop, so the held meta and its chunk went out before it.
        assertEquals("cameracircles:c2s_stream_stop", sent.get(sent.size() - 1));
        // Even though a preview frame was still being decoded after the stop, Alice has no circle.
        assertNull(CircleRegistry.get(ALICE));
    }

    @Test
    void broadcastToggledQuicklyStillCaptures() throws Exception {
        join("{}");
        // Each stop lands while the webcam is opening or capturing.
        for (int i = 0; i < 10; i++) {
            WebcamSender.get().start();
            Thread.sleep(5 + 5 * i);
            WebcamSender.get().stop();
        }
        WebcamSender.get().start();
        // After all the quick toggles, a final start still has to open the webcam and deliver a
        // frame.
        until(() -> hasFrame(ALICE));
    }

    /** The JPEG's DQT segment, which depends only on the quality it was written at. */
    private static byte[] quantTables(byte[] jpeg) {
        // Starts past the 2-byte SOI marker. Each segment is a 2-byte marker followed by a 2-byte
        // big-endian length that counts itself, so the next segment starts at i + 2 + length.
        for (int i = 2; i + 4 < jpeg.length; i += 2 + ((jpeg[i + 2] & 0xFF) << 8 | jpeg[i + 3] & 0xFF)) {
            // 0xDB in the marker's second byte identifies a DQT segment; the copy covers its
            // marker, length and tables.
            if ((jpeg[i + 1] & 0xFF) == 0xDB) return Arrays.copyOfRange(jpeg, i, i + 2 + ((jpeg[i + 2] & 0xFF) << 8 | jpeg[i + 3] & 0xFF));
        }
        throw new AssertionError("no DQT");
    }

    @Test
    void frameEncoderTakesAnyImageTypeAndHonoursQuality() throws Exception {
        BufferedImage argb = new BufferedImage(50, 30, BufferedImage.TYPE_INT_ARGB);
        byte[] low = FrameEncoder.encodeJpeg(argb, 10);
        // Reading the bytes back with ImageIO gives the width 50, which shows the ARGB input was
        // encoded rather than rejected.
        assertEquals(50, ImageIO.read(new ByteArrayInputStream(low)).getWidth());
        // Quality 10 and quality 95 must produce different quantization tables.
        assertNotEquals(Arrays.toString(quantTables(low)), Arrays.toString(quantTables(FrameEncoder.encodeJpeg(argb, 95))));
    }

    @Test
    void fc5RelayedFramesBecomeCirclesUntilStoppedMutedStaleOrDisconnected() throws Exception {
        join("{}");
        Peer bob = new Peer();
        bob.start();
        bob.frame(Color.RED);
        // The centred square of the 96x48 frame (the blue band cropped away), and its feathered circle.
        BufferedImage square = texture("circle_sq/" + BOB), circle = texture("circle/" + BOB);
        // The square side is the frame's shorter side, 48, and the circle texture uses the same
        // size.
        assertEquals(List.of(48, 48, 48), List.of(square.getWidth(), square.getHeight(), circle.getWidth()));
        Color edge = new Color(square.getRGB(0, 24), true), corner = new Color(circle.getRGB(0, 0), true);
        // Pixel (0, 24) of the square comes from the frame's centre columns 24 to 71, which miss
        // the blue band in columns 0 to 15. That pixel must be strongly red, barely blue and fully
        // opaque.
        assertTrue(edge.getRed() > 200 && edge.getBlue() < 60 && edge.getAlpha() == 255, edge.toString());
        // The circle texture has a transparent corner and an opaque centre at (24, 24).
        assertEquals(0, corner.getAlpha());
        assertEquals(255, new Color(circle.getRGB(24, 24), true).getAlpha());

        // While Bob is muted, his new stream and frame leave no decoded frame.
        ClientConfig.setMuted(BOB, true);
        bob.start();
        bob.frame(Color.GREEN);
        assertFalse(hasFrame(BOB));
        ClientConfig.setMuted(BOB, false);
        // A stream stop from Bob, relayed and handled on the next tick, removes his circle.
        bob.send(new FabricPayloads.StreamStopC2SPayload(new StreamStopC2S().encode()));
        client.tick();
        assertNull(CircleRegistry.get(BOB));

        bob.start();
        bob.frame(Color.GREEN);
        assertTrue(hasFrame(BOB));
        // With no frames for 5.1 s, the next tick drops Bob's circle as stale.
        Thread.sleep(5100);
        client.tick();
        assertNull(CircleRegistry.get(BOB));

        bob.start();
        bob.frame(Color.GREEN);
        client.disconnect();
        // Disconnecting clears every circle, including a stream that is still live.
        assertTrue(CircleRegistry.isEmpty());
    }

    @Test
    void fc6CirclesAboveHeadsFollowDisplayModeSelfVisibilityAndMute() throws Exception {
        join("{}");
        Peer bob = new Peer();
        bob.start();
        bob.frame(Color.RED);
        WebcamSender.get().start();
        until(() -> hasFrame(ALICE));
        // Default: Bob's circle 0.45 above his 1.8-high head, radius 220 px x 0.0032; not our own in first person.
        List<String> quads = client.renderFrame(1f);
        // By default only Bob's circle is drawn, because Alice is in first person.
        assertEquals(1, quads.size());
        assertTrue(quads.get(0).contains("circle/" + BOB), quads.get(0));
        // The expected height is 64 + 1.8 + 0.45 + 0.704 = 66.954, where 0.704 is 220 × 0.0032.
        assertArrayEquals(new double[] {2, 64 + 1.8 + 0.45 + 0.704, 0}, centre(quads.get(0)), 0.01);
        client.movePlayer(BOB, 4, 64, 0);
        // Bob moved from x 2 to x 4, and a partial tick of 0.5 puts his circle halfway between, at
        // x 3.
        assertEquals(3, centre(client.renderFrame(0.5f).get(0))[0], 0.01);

        client.setThirdPerson(true);
        // In third person, Alice's own circle is drawn next to Bob's.
        assertEquals(2, client.renderFrame(1f).size());
        ClientConfig.get().selfCircle = SelfCircleVisibility.OFF;
        assertEquals(1, client.renderFrame(1f).size());
        client.setThirdPerson(false);
        ClientConfig.get().selfCircle = SelfCircleVisibility.ALWAYS;
        // ALWAYS shows Alice's circle even in first person.
        assertEquals(2, client.renderFrame(1f).size());
        ClientConfig.setMuted(BOB, true);
        // Muting Bob leaves only Alice's circle.
        assertTrue(client.renderFrame(1f).get(0).contains("circle/" + ALICE));
        ClientConfig.get().displayMode = CircleDisplayMode.DISABLED;
        // DISABLED draws no circles at all.
        assertEquals(List.of(), client.renderFrame(1f));
    }

    @Test
    void fc7InSkinModeDrawsTheSquareFrameOnTheFace() throws Exception {
        join("{}");
        Peer bob = new Peer();
        bob.start();
        bob.frame(Color.RED);
        ClientConfig.get().displayMode = CircleDisplayMode.IN_SKIN;
        List<String> quads = client.renderFrame(1f);
        assertEquals(1, quads.size());
        // IN_SKIN uses the square texture, not the feathered circle.
        assertTrue(quads.get(0).contains("circle_sq/" + BOB), quads.get(0));
        // Half a block wide, on the front (south) of the head, just past the hat layer.
        assertArrayEquals(new double[] {2, 64 + 1.501 + 0.25, 0.2875}, centre(quads.get(0)), 0.01);
    }

    @Test
    void fc8KeysOpenSettingsAndToggleBroadcastAndCircles() throws Exception {
        join("{}");
        // K is the default key for the settings screen, and Escape closes it.
        press("K");
        assertTrue(client.screen().startsWith("SettingsScreen"));
        press("ESCAPE");
        assertNull(client.screen());
        // The toggle keys are bound to B and C, then the key table is rebuilt so the presses reach
        // them.
        KeyBindings.TOGGLE_BROADCAST.setKey(InputConstants.getKey("key.keyboard.b"));
        KeyBindings.TOGGLE_CIRCLES.setKey(InputConstants.getKey("key.keyboard.c"));
        KeyMapping.resetMapping();
        press("B");
        press("C");
        // The first presses start the broadcast and turn circles off; the second presses turn both
        // back.
        assertTrue(WebcamSender.get().isRunning());
        assertEquals(CircleDisplayMode.DISABLED, ClientConfig.get().displayMode);
        until(() -> hasFrame(ALICE));
        press("B");
        press("C");
        assertFalse(WebcamSender.get().isRunning());
        assertEquals(CircleDisplayMode.ABOVE_HEAD, ClientConfig.get().displayMode);
    }

    @Test
    void fc9SettingsScreenTabsAndEveryControl() throws Exception {
        join("{\"maxFps\": 5}");
        press("K");
        // Camera tab: the device dropdown lists the dummy webcams under "Automatic".
        Dropdown<?> device = widgets(Dropdown.class).get(0);
        click(device);
        // The popup holds three 14 px rows: Automatic and the two dummy webcams.
        assertEquals(3 * 14, device.popupH());
        // 20 px down reaches the popup, 2 × 14 skips two rows and 7 lands mid-row, which selects
        // the third entry.
        assertTrue(client.click(device.getX() + 5, device.getY() + 20 + 2 * 14 + 7));
        assertEquals("Dummy Webcam 1", ClientConfig.get().cameraName);
        // FPS 10 is over the server's 5: the warning shows (with its tooltip) once drawn.
        WarningIcon warn = widgets(WarningIcon.class).get(0);
        client.saveScreen(dir.resolve("camera.png"), 0, 0);
        // The warning's visibility is updated when the screen is drawn, so it is checked after
        // saveScreen.
        assertTrue(warn.visible);
        assertEquals("Above this server's limit of 5; the server's limit is used.", warn.getTooltip().message().getString());
        AbstractSliderButton fps = widgets(AbstractSliderButton.class).get(0);
        click(fps);
        // A click 2 px into the slider gives its lowest value, 1, which is within the server's
        // limit, so the next draw hides the warning.
        assertEquals(1, ClientConfig.get().targetFps);
        client.saveScreen(dir.resolve("camera.png"), 0, 0);
        assertFalse(warn.visible);
        click(widgets("↺").get(1));
        click(widget("↺"));
        // Together the two reset buttons bring back an fps of 10 and no chosen camera.
        assertEquals(List.of(10, "null"), List.of(ClientConfig.get().targetFps, String.valueOf(ClientConfig.get().cameraName)));

        // Display tab: pick "On faces" from the first dropdown.
        click(widget("Display"));
        Dropdown<?> mode = widgets(Dropdown.class).get(0);
        click(mode);
        // The third row of the mode dropdown is "On faces", which is IN_SKIN.
        assertTrue(client.click(mode.getX() + 5, mode.getY() + 20 + 2 * 14 + 1));
        assertEquals(CircleDisplayMode.IN_SKIN, ClientConfig.get().displayMode);

        // Hotkeys tab: rebind, Escape unbinds (the screen stays open), reset restores K.
        click(widget("Hotkeys"));
        click(widget("K"));
        // widget() fails if no widget has this label, so the call checks that the button now asks
        // for a key.
        widget("> Press a key <");
        press("J");
        // The rebinding is written to options.txt straight away.
        assertTrue(Files.readAllLines(dir.resolve("options.txt")).contains("key_key.cameracircles.settings:key.keyboard.j"));
        click(widget("J"));
        press("ESCAPE");
        assertTrue(KeyBindings.OPEN_SETTINGS.isUnbound() && client.screen() != null);
        // Only the settings key differs from its default, so its reset button is the only active
        // one.
        click(widgets("↺").stream().filter(w -> w.active).findFirst().orElseThrow());
        assertTrue(KeyBindings.OPEN_SETTINGS.isDefault());
        // Checks that the button shows K again.
        widget("K");

        // Hidden tab: empty, then a streamer to mute and unmute.
        click(widget("Hidden"));
        // The placeholder row is drawn inactive, so it cannot be clicked.
        assertFalse(widget("Nobody is streaming right now.").active);
        Peer bob = new Peer();
        bob.start();
        bob.frame(Color.RED);
        // Switching tabs away and back rebuilds the Hidden list, which now includes Bob.
        click(widget("Display"));
        click(widget("Hidden"));
        click(widget("Bob"));
        assertTrue(ClientConfig.isMuted(BOB));
        // A muted streamer's row has "(hidden)" added to the name, and clicking it unmutes.
        click(widget("Bob (hidden)"));
        assertFalse(ClientConfig.isMuted(BOB));

        // The broadcast button, then the live preview; Done closes, and so does Escape, saving the config.
        click(widget("Off"));
        assertTrue(WebcamSender.get().isRunning());
        until(() -> hasFrame(ALICE));
        // The preview is drawn first, so the controls it overlaps stay on top of it.
        List<String> drawn = client.saveScreen(dir.resolve("preview.png"), 0, 0);
        assertTrue(drawn.contains("Live preview") && drawn.indexOf("Live preview") < drawn.indexOf("Done"), drawn.toString());
        click(widget("Done"));
        assertNull(client.screen());
        press("K");
        // The change is made directly on the config object; the file shows it only if closing with
        // Escape saves.
        ClientConfig.get().circleSizePx = 100;
        press("ESCAPE");
        assertNull(client.screen());
        assertTrue(Files.readString(config()).contains("\"circleSizePx\": 100"));
    }

    @Test
    void slidersAndDropdownRowsMapClicks() throws Exception {
        join("{}");
        press("K");
        AbstractSliderButton fps = widgets(AbstractSliderButton.class).get(0);
        // Left edge, middle and last pixel of the fps slider should map to 1, 16 and 30.
        int[][] xs = {{0, 1}, {fps.getWidth() / 2, 16}, {fps.getWidth() - 1, 30}};
        for (int[] x : xs) {
            assertTrue(client.click(fps.getX() + x[0], fps.getY() + 5));
            assertEquals(x[1], ClientConfig.get().targetFps, "x+" + x[0]);
        }
        click(widget("Display"));
        Dropdown<?> self = widgets(Dropdown.class).get(1);
        int top = self.getY() + self.getHeight();
        // Each pair is a y offset below the dropdown and the expected option. Rows are 14 px high,
        // so offsets 0 and 13 give option 0, 14 gives 1, and 41 gives 2.
        int[][] rows = {{0, 0}, {13, 0}, {14, 1}, {41, 2}};
        for (int[] row : rows) {
            click(self);
            assertTrue(client.click(self.getX() + 1, top + row[0]));
            assertEquals(SelfCircleVisibility.values()[row[1]], ClientConfig.get().selfCircle, "y+" + row[0]);
        }
        click(self);
        // A click left of the popup is not handled, and it closes the popup.
        assertFalse(client.click(self.getX() - 1, top + 1));
        assertFalse(self.isOpen(), "a click elsewhere closes the popup");
        Dropdown<?> mode = widgets(Dropdown.class).get(0);
        click(self);
        click(mode);
        assertTrue(mode.isOpen());
        // Opening the mode dropdown closes the self-circle dropdown that was open.
        assertFalse(self.isOpen(), "opening another popup closes this one");
    }

    @Test
    void fc10ScreensShowTheLangFileTextAndTabIcons() throws Exception {
        join("{}");
        press("K");
        for (String tab : List.of("Camera", "Display", "Hotkeys", "Hidden")) {
            // The current tab's button is inactive, so only the other tabs are clicked.
            if (widget(tab).active) click(widget(tab));
            List<String> drawn = client.saveScreen(dir.resolve(tab + ".png"), 0, 0);
            // Every tab draws all four tab icons with their pixel sizes, the tab's own label and
            // Done.
            assertTrue(drawn.containsAll(List.of("cameracircles:textures/gui/tab/camera.png 7x6",
                    "cameracircles:textures/gui/tab/display.png 7x7", "cameracircles:textures/gui/tab/keyboard.png 7x7",
                    "cameracircles:textures/gui/tab/eye.png 8x6", tab, "Done")), drawn.toString());
            // No drawn string still looks like a translation key, so every label came from the
            // lang file.
            assertTrue(drawn.stream().noneMatch(s -> s.contains("cameracircles.") || s.startsWith("key.")), drawn.toString());
        }
    }
}
