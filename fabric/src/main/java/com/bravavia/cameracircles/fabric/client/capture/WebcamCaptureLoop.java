package com.bravavia.cameracircles.fabric.client.capture;

import com.bravavia.shadowed.sarxos.webcam.Webcam;
import com.bravavia.shadowed.sarxos.webcam.WebcamResolution;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a webcam at the supported resolution closest to (width × height), preferring one that fits
 * within it, captures at the requested FPS, and hands each frame to a consumer as a
 * {@link BufferedImage}. The loop runs on its own daemon thread.
 *
 * <p>Falls back to the first available webcam if {@code deviceName} is null, blank or not found.
 */
public final class WebcamCaptureLoop implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(WebcamCaptureLoop.class);

    private final String deviceName;
    private final int width;
    private final int height;
    private final int targetFps;
    private final Consumer<BufferedImage> onFrame;

    private final AtomicBoolean running = new AtomicBoolean(false);

    private Thread thread;
    private Webcam webcam;

    public WebcamCaptureLoop(String deviceName,
                             int width,
                             int height,
                             int targetFps,
                             Consumer<BufferedImage> onFrame) {
        this.deviceName = deviceName;
        this.width = width;
        this.height = height;
        // Clamped to at least 1 so the frame interval below never divides by zero.
        this.targetFps = Math.max(1, targetFps);
        this.onFrame = Objects.requireNonNull(onFrame);
    }

    public synchronized void start() {
        // A second start while running is a no-op.
        if (!running.compareAndSet(false, true)) return;
        // One capture thread uses the webcams at a time: the next waits until the last has closed
        // its device, so it cannot close the next one's.
        thread = new Thread(() -> { synchronized (WebcamCaptureLoop.class) { run(); } }, "CameraCircles-Capture");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        // Only signals the thread and returns; the loop sees it within a frame interval and the
        // device is closed later in the capture thread's finally block. The thread is not
        // interrupted: a call interrupted inside the webcam library is abandoned half-way and
        // leaves the library serving no other call.
        if (!running.compareAndSet(true, false)) return;
        thread = null;
    }

    @Override
    public void close() {
        stop();
    }

    public static List<Webcam> listDevices() {
        try {
            return Webcam.getWebcams();
        } catch (Throwable t) {
            LOG.warn("Sarxos webcam enumeration failed", t);
            return List.of();
        }
    }

    private void run() {
        try {
            webcam = pickDevice();
            if (webcam == null) {
                LOG.warn("No webcam found; capture loop exiting");
                return;
            }
            // Close an already open device before changing its view size
            if (webcam.isOpen()) {
                LOG.info("Webcam {} was already open; closing before reconfig", webcam.getName());
                try { webcam.close(); } catch (Throwable ignored) {}
            }
            Dimension target = pickResolution(webcam, width, height);
            webcam.setViewSize(target);
            webcam.open(true);
            LOG.info("Webcam {} opened at {}x{}", webcam.getName(), target.width, target.height);

            // Frame interval in nanoseconds, e.g. 30 fps gives 33,333,333.
            long frameNanos = 1_000_000_000L / targetFps;
            long nextTick = System.nanoTime();
            while (running.get() && !Thread.currentThread().isInterrupted()) {
                long now = System.nanoTime();
                if (now < nextTick) {
                    // Milliseconds truncate, so with under 1 ms left this sleeps 0 and the loop
                    // spins until the tick.
                    Thread.sleep(Math.max(0L, (nextTick - now) / 1_000_000L));
                    continue;
                }
                // Scheduled from now rather than from the previous tick, so a late frame pushes
                // back the rest instead of causing a burst.
                nextTick = now + frameNanos;

                BufferedImage img;
                try {
                    img = webcam.getImage();
                } catch (Throwable t) {
                    LOG.warn("Webcam capture failed", t);
                    // Backs off so a failing device does not busy-loop.
                    Thread.sleep(200);
                    continue;
                }
                if (img == null) continue;
                try {
                    onFrame.accept(img);
                } catch (Throwable t) {
                    LOG.warn("Frame consumer threw", t);
                }
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag cleared by the exception.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            LOG.error("Capture loop crashed", t);
        } finally {
            if (webcam != null && webcam.isOpen()) {
                try { webcam.close(); } catch (Throwable ignored) {}
            }
            webcam = null;
        }
    }

    private Webcam pickDevice() {
        List<Webcam> all = listDevices();
        if (all.isEmpty()) return null;
        if (deviceName == null || deviceName.isBlank()) {
            return all.get(0);
        }
        for (Webcam w : all) {
            // Exact, case-sensitive name match; no match falls back to the first device.
            if (deviceName.equals(w.getName())) return w;
        }
        return all.get(0);
    }

    private static Dimension pickResolution(Webcam webcam, int wantW, int wantH) {
        Dimension wanted = new Dimension(wantW, wantH);
        Dimension[] supported = webcam.getViewSizes();
        Dimension best = null;
        long bestDelta = Long.MAX_VALUE;
        for (Dimension d : supported) {
            long dw = (long) d.width - wantW;
            long dh = (long) d.height - wantH;
            // Squared distance in long to avoid overflow; e.g. wanting 640x480, 640x360 scores
            // 14,400 and 800x600 scores 40,000. Ties keep the earlier size.
            long delta = dw * dw + dh * dh;
            // A size larger than wanted comes after every size that fits, so frames stay in the limit.
            if (dw > 0 || dh > 0) delta += Long.MAX_VALUE / 2;
            if (delta < bestDelta) {
                bestDelta = delta;
                best = d;
            }
        }
        // An empty size list falls back to QVGA.
        if (best == null) best = WebcamResolution.QVGA.getSize();
        LOG.debug("Picked webcam resolution {} (wanted {})", best, wanted);
        return best;
    }
}
