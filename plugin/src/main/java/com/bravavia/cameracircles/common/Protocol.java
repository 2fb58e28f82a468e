package com.bravavia.cameracircles.common;

/**
 * Constants both sides must agree on. Changing a channel id, the chunk size or a limit breaks
 * peers built with the old values.
 */
public final class Protocol {
    private Protocol() {}

    /**
     * Channel ids below are NAMESPACE + ":" + path, e.g. "cameracircles:c2s_hello".
     */
    public static final String NAMESPACE = "cameracircles";
    public static final int VERSION = 1;

    // Channel ids (Plugin Message Channels)
    public static final String CH_C2S_HELLO = NAMESPACE + ":c2s_hello";
    public static final String CH_C2S_STREAM_START = NAMESPACE + ":c2s_stream_start";
    public static final String CH_C2S_STREAM_STOP = NAMESPACE + ":c2s_stream_stop";
    public static final String CH_C2S_FRAME_META = NAMESPACE + ":c2s_frame_meta";
    public static final String CH_C2S_FRAME_CHUNK = NAMESPACE + ":c2s_frame_chunk";

    /**
     * The S2C stream channels mirror the C2S ones. Settings has no C2S counterpart and hello has
     * no S2C one.
     */
    public static final String CH_S2C_SETTINGS = NAMESPACE + ":s2c_settings";
    public static final String CH_S2C_STREAM_START = NAMESPACE + ":s2c_stream_start";
    public static final String CH_S2C_STREAM_STOP = NAMESPACE + ":s2c_stream_stop";
    public static final String CH_S2C_FRAME_META = NAMESPACE + ":s2c_frame_meta";
    public static final String CH_S2C_FRAME_CHUNK = NAMESPACE + ":s2c_frame_chunk";

    // Practical chunk size under Minecraft custom payload limits
    // Keep some headroom below the vanilla CUSTOM_PAYLOAD packet limit.
    public static final int CHUNK_SIZE_BYTES = 24 * 1024;

    // Hard upper bounds that server settings are clamped to
    public static final int HARD_MAX_FPS = 30;
    /**
     * ServerConfigSchema.clampToProtocolLimits caps the configured server maximums at these
     * values.
     */
    public static final int HARD_MAX_WIDTH = 640;
    public static final int HARD_MAX_HEIGHT = 480;
    public static final int HARD_MAX_BITRATE_KBPS = 2000;
}
