package com.bravavia.cameracircles.fabric.client.capture;

import com.bravavia.cameracircles.common.Protocol;
import com.bravavia.cameracircles.common.config.ClientConfigSchema;
import com.bravavia.cameracircles.common.net.packet.FrameChunkC2S;
import com.bravavia.cameracircles.common.net.packet.FrameMetaC2S;
import com.bravavia.cameracircles.common.net.packet.SettingsSyncS2C;
import com.bravavia.cameracircles.common.net.packet.StreamStartC2S;
import com.bravavia.cameracircles.common.net.packet.StreamStopC2S;
import com.bravavia.cameracircles.fabric.FabricPayloads;
import com.bravavia.cameracircles.fabric.client.ClientConfig;
import com.bravavia.cameracircles.fabric.client.ClientLimits;
import com.bravavia.cameracircles.fabric.client.render.CircleRegistry;
import com.bravavia.cameracircles.fabric.client.render.PlayerCircle;

import java.awt.image.BufferedImage;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade that ties together capture + encoder + chunker + network send.
 * Owns one {@link WebcamCaptureLoop} at a time; the keybind toggles it.
 */
public final class WebcamSender {

    private static final Logger LOG = LoggerFactory.getLogger(WebcamSender.class);

    private static final WebcamSender INSTANCE = new WebcamSender();
    public static WebcamSender get() { return INSTANCE; }

    private final AtomicInteger frameCounter = new AtomicInteger(0);

    private WebcamCaptureLoop loop;
    /** Capture settings clamped to the server limits at start time. */
    private volatile int negotiatedWidth;
    private volatile int negotiatedHeight;
    private volatile int negotiatedFps;

    private WebcamSender() {}

    public synchronized boolean isRunning() {
        return loop != null;
    }

    public synchronized void start() {
        // Already broadcasting: no-op.
        if (loop != null) return;
        if (!ClientLimits.broadcastAllowed()) {
            LOG.info("Server does not allow this client to broadcast");
            return;
        }
        ClientConfigSchema cfg = ClientConfig.get();
        SettingsSyncS2C limits = ClientLimits.get();
        // Each setting is clamped to the server limit, e.g. 1280x720 at 30 fps under a 640x480 at
        // 15 limit becomes 640x480 at 15.
        negotiatedWidth = Math.min(cfg.captureWidth, limits.maxWidth());
        negotiatedHeight = Math.min(cfg.captureHeight, limits.maxHeight());
        negotiatedFps = Math.min(cfg.targetFps, limits.maxFps());

        // Announces the negotiated size before the capture thread can send any frame.
        ClientPlayNetworking.send(new FabricPayloads.StreamStartC2SPayload(
                new StreamStartC2S(negotiatedWidth, negotiatedHeight, negotiatedFps).encode()
        ));

        loop = new WebcamCaptureLoop(
                cfg.cameraName,
                negotiatedWidth,
                negotiatedHeight,
                negotiatedFps,
                this::onFrame
        );
        loop.start();
        cfg.broadcastEnabled = true;
        ClientConfig.save();
        LOG.info("CameraCircles broadcast started @ {}x{}@{}", negotiatedWidth, negotiatedHeight, negotiatedFps);
    }

    public synchronized void stop() {
        stop(true);
    }

    /**
     * Stop the broadcast. When {@code userInitiated} is true, {@code broadcastEnabled} is
     * persisted as false so the toggle stays off across restarts. When false, the
     * persisted flag is left alone.
     */
    public synchronized void stop(boolean userInitiated) {
        if (loop == null) return;
        // Clears loop even if close throws; the exception then skips the config save and the stop
        // packet.
        try {
            loop.close();
        } finally {
            loop = null;
        }
        if (userInitiated) {
            ClientConfigSchema cfg = ClientConfig.get();
            cfg.broadcastEnabled = false;
            ClientConfig.save();
        }
        ClientPlayNetworking.send(new FabricPayloads.StreamStopC2SPayload(new StreamStopC2S().encode()));

        // clean our own circle locally
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            UUID id = mc.player.getUUID();
            // Registry changes are posted to the client thread.
            mc.execute(() -> CircleRegistry.onStreamStop(id));
        }
        LOG.info("CameraCircles broadcast stopped");
    }

    public synchronized void toggle() {
        // Turning off through the toggle persists broadcastEnabled as false.
        if (isRunning()) stop(); else start();
    }

    /**
     * Runs on the capture thread for every frame. Holding the lock, stop() waits for a frame being
     * sent, so no frame follows the stop packet and a frame finished after stop() is dropped.
     */
    private synchronized void onFrame(BufferedImage img) {
        if (loop == null) return;
        ClientConfigSchema cfg = ClientConfig.get();
        byte[] jpeg = FrameEncoder.encodeJpeg(img, cfg.jpegQuality);
        // Frame ids keep rising across broadcasts; the counter is never reset.
        int frameId = frameCounter.incrementAndGet();
        int chunkSize = Protocol.CHUNK_SIZE_BYTES;
        // Ceiling division with 24 KiB chunks: a 50,000-byte JPEG gives 3 chunks of 24,576, 24,576
        // and 848 bytes; an empty one still yields one empty chunk.
        int totalChunks = Math.max(1, (jpeg.length + chunkSize - 1) / chunkSize);
        long ts = System.currentTimeMillis();

        // Metadata goes first so the receiver knows the chunk count and total length before the
        // pieces arrive.
        ClientPlayNetworking.send(new FabricPayloads.FrameMetaC2SPayload(
                new FrameMetaC2S(frameId, totalChunks, jpeg.length, ts).encode()));

        for (int i = 0; i < totalChunks; i++) {
            int off = i * chunkSize;
            int len = Math.min(chunkSize, jpeg.length - off);
            byte[] slice = new byte[len];
            System.arraycopy(jpeg, off, slice, 0, len);
            ClientPlayNetworking.send(new FabricPayloads.FrameChunkC2SPayload(
                    new FrameChunkC2S(frameId, i, slice).encode()));
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            UUID id = mc.player.getUUID();
            // Local preview: creates our own circle at the negotiated size if missing, then shows
            // the frame without a server round trip.
            mc.execute(() -> {
                // A preview that runs after the broadcast stopped would bring the removed circle back.
                if (!isRunning()) return;
                PlayerCircle circle = CircleRegistry.get(id);
                if (circle == null) {
                    CircleRegistry.onStreamStart(id, negotiatedWidth, negotiatedHeight);
                    circle = CircleRegistry.get(id);
                }
                if (circle != null) {
                    circle.uploadJpeg(jpeg);
                }
            });
        }
    }
}
