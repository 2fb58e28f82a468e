/*
 * Server-side caps, with the field initializers as the defaults. clampToProtocolLimits forces each
 * size, frame-rate and bitrate cap into a range whose upper end comes from Protocol. It raises
 * negative load-control values to zero. It mutates the object in place and returns it for
 * chaining.
 */
package com.bravavia.cameracircles.common.config;

import com.bravavia.cameracircles.common.Protocol;

public final class ServerConfigSchema {
    // Security defaults: 640x480, 15 FPS, moderate bitrate.
    public int maxWidth = 640;
    public int maxHeight = 480;
    public int maxFps = 15;
    public int maxBitrateKbps = 800;

    // Load control
    public int maxConcurrentStreams = 16;
    public double maxViewerDistance = 0;

    public static ServerConfigSchema defaults() { return new ServerConfigSchema(); }

    public ServerConfigSchema clampToProtocolLimits() {
        this.maxWidth = clamp(this.maxWidth, 16, Protocol.HARD_MAX_WIDTH);
        this.maxHeight = clamp(this.maxHeight, 16, Protocol.HARD_MAX_HEIGHT);
        this.maxFps = clamp(this.maxFps, 1, Protocol.HARD_MAX_FPS);
        this.maxBitrateKbps = clamp(this.maxBitrateKbps, 32, Protocol.HARD_MAX_BITRATE_KBPS);
        if (this.maxConcurrentStreams < 0) this.maxConcurrentStreams = 0;
        if (this.maxViewerDistance < 0) this.maxViewerDistance = 0;
        return this;
    }

    /**
     * Example: clamp(900, 16, 640) gives 640, and clamp(5, 16, 640) gives 16.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
