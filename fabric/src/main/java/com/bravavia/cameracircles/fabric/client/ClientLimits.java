package com.bravavia.cameracircles.fabric.client;

import com.bravavia.cameracircles.common.Protocol;
import com.bravavia.cameracircles.common.net.packet.SettingsSyncS2C;

/**
 * Holds the server's last-broadcast {@link SettingsSyncS2C}.
 *
 * <p>{@link #get()} is never {@code null}: the field initializer seeds
 * {@link #LATEST} with default limits, and {@link #set} overwrites it
 * on packet receipt.
 *
 * <p>{@link #serverPresent()} flips on the first {@link #set} call.
 * {@link ClientNetwork}'s fallback timer reads this flag after a join
 * to detect a server without the mod and warn the player.
 */
public final class ClientLimits {

    private ClientLimits() {}

    private static volatile SettingsSyncS2C LATEST =
            new SettingsSyncS2C(Protocol.HARD_MAX_WIDTH, Protocol.HARD_MAX_HEIGHT, Protocol.HARD_MAX_FPS, Protocol.HARD_MAX_BITRATE_KBPS, true);

    /** True iff the server responded with a settings packet this session. */
    private static volatile boolean SERVER_PRESENT = false;

    public static SettingsSyncS2C get() { return LATEST; }

    public static void set(SettingsSyncS2C limits) {
        LATEST = limits;
        SERVER_PRESENT = true;
    }

    public static boolean broadcastAllowed() {
        return LATEST.broadcastAllowed();
    }

    /** {@code true} iff a settings packet has arrived this session. */
    public static boolean serverPresent() { return SERVER_PRESENT; }

    /** Called on join (and again on disconnect) to put the flag back to "unknown". */
    public static void resetForReconnect() {
        SERVER_PRESENT = false;
        LATEST = new SettingsSyncS2C(Protocol.HARD_MAX_WIDTH, Protocol.HARD_MAX_HEIGHT, Protocol.HARD_MAX_FPS, Protocol.HARD_MAX_BITRATE_KBPS, true);
    }
}
