/*
 * Keeps the active stream sessions in a concurrent map keyed by player UUID. Start, stop, lookup
 * and counting all go through this one shared map.
 */
package com.bravavia.cameracircles.fabric.server;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks every currently-active stream (player → session).
 */
public final class ServerStreams {
    private static final Map<UUID, StreamSession> SESSIONS = new ConcurrentHashMap<>();

    private ServerStreams() {}

    /** Returns {@code true} if the session was accepted (i.e. capacity available). */
    public static boolean start(StreamSession session, int maxConcurrent) {
        // A cap of zero or less means unlimited; with a cap of 3 and three sessions, a new player
        // is refused, but one of the three may restart.
        if (maxConcurrent > 0 && SESSIONS.size() >= maxConcurrent
                && !SESSIONS.containsKey(session.playerId)) return false;
        SESSIONS.put(session.playerId, session);
        return true;
    }

    public static void stop(UUID playerId) {
        SESSIONS.remove(playerId);
    }

    public static StreamSession get(UUID playerId) {
        return SESSIONS.get(playerId);
    }

    public static boolean isStreaming(UUID playerId) {
        return SESSIONS.containsKey(playerId);
    }

    public static Collection<StreamSession> all() {
        // Read-only live view of the map's values, so later starts and stops show up while it is
        // iterated.
        return Collections.unmodifiableCollection(SESSIONS.values());
    }

    public static int count() { return SESSIONS.size(); }

    public static void clear() { SESSIONS.clear(); }
}
