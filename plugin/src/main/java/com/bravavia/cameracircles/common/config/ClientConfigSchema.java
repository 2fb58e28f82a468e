/*
 * Plain mutable holder of client settings, with the field initializers as the defaults. defaults()
 * returns a new instance, so each call gets its own object and its own mutedPlayers list. The
 * nested enums list the allowed choices for self-circle visibility, display mode and broadcast
 * auto-start.
 */
package com.bravavia.cameracircles.common.config;

import java.util.ArrayList;
import java.util.List;

public final class ClientConfigSchema {
    public boolean broadcastEnabled = false;
    public String cameraName = null; // null = default
    public int captureWidth = 320;
    public int captureHeight = 240;
    public int targetFps = 10;
    public int jpegQuality = 60;

    // Circle rendering
    public int circleSizePx = 220;
    public int circlePaddingPx = 4;
    public SelfCircleVisibility selfCircle = SelfCircleVisibility.THIRD_PERSON_ONLY;
    public CircleDisplayMode displayMode = CircleDisplayMode.ABOVE_HEAD;
    public BroadcastAutoStart autoStart = BroadcastAutoStart.RESUME;

    /**
     * Starts empty and mutable, so callers can add names in place.
     */
    public List<String> mutedPlayers = new ArrayList<>();

    public static ClientConfigSchema defaults() { return new ClientConfigSchema(); }

    public enum SelfCircleVisibility { OFF, THIRD_PERSON_ONLY, ALWAYS }
    public enum CircleDisplayMode { DISABLED, ABOVE_HEAD, IN_SKIN }
    public enum BroadcastAutoStart { NEVER, RESUME, ALWAYS }
}
