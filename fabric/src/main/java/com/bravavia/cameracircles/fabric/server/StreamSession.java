package com.bravavia.cameracircles.fabric.server;

import java.util.UUID;

/** Mutable state for one active stream. */
public final class StreamSession {
    public final UUID playerId;
    public final int width;
    public final int height;
    public final int fps;

    /** Bytes received during the current 1-second window. */
    private long bytesThisSecond;
    /** Whole seconds since the epoch of the current window. */
    private long secondEpoch;

    public StreamSession(UUID playerId, int width, int height, int fps) {
        this.playerId = playerId;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.secondEpoch = System.currentTimeMillis() / 1000;
    }

    /**
     * Records {@code bytes} and returns {@code true} while we are still under
     * the configured bitrate cap.
     */
    public synchronized boolean recordAndCheck(int bytes, int maxBitrateKbps) {
        long nowSec = System.currentTimeMillis() / 1000;
        // The window resets when the wall-clock second changes, so the budget refills at each
        // second boundary.
        if (nowSec != secondEpoch) {
            secondEpoch = nowSec;
            bytesThisSecond = 0;
        }
        // Bytes over the budget are still counted, so the rest of the second stays blocked.
        bytesThisSecond += bytes;
        // Converts kbps to bytes per second using 1024; 2000 kbps gives 256000 bytes, and the long
        // arithmetic cannot overflow.
        long limit = maxBitrateKbps * 1024L / 8L;
        return bytesThisSecond <= limit;
    }
}
