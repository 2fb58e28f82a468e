package com.bravavia.cameracircles.velocity;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player relay state on the proxy. One {@link Session} per active
 * streamer; capacity = {@code ServerConfigSchema.maxConcurrentStreams}.
 *
 * <p>Each session tracks bytes-this-second so the proxy can drop chunks
 * that would exceed the configured bitrate cap.
 */
public final class VelocityStreams {
    /**
     * Dimensions and fps are fixed at start. A new start replaces the whole session rather than
     * updating it.
     */
    public static final class Session {
        public final UUID playerId;
        public final int width;
        public final int height;
        public final int fps;

        // Bytes-this-second accumulator for the bitrate cap. Reset every
        // wall-clock second by recordAndCheck(), which is synchronized on `this`.
        private long bytesThisSecond;
        private long secondEpoch;

        Session(UUID id, int w, int h, int fps) {
            this.playerId = id;
            this.width = w;
            this.height = h;
            this.fps = fps;
            this.secondEpoch = System.currentTimeMillis() / 1000L;
        }

        /**
         * Account for {@code bytes} more chunk bytes against the cap.
         * Returns false if forwarding this chunk would exceed the cap and
         * the chunk should be dropped.
         */
        synchronized boolean recordAndCheck(int bytes, int maxBitrateKbps) {
            // Buckets are whole wall-clock seconds, and the counter resets on the first chunk of a
            // new second.
            long nowSec = System.currentTimeMillis() / 1000L;
            if (nowSec != secondEpoch) {
                secondEpoch = nowSec;
                bytesThisSecond = 0;
            }
            bytesThisSecond += bytes;
            // kbps to bytes per second. Example: 2000 kbps gives 2000 * 1024 / 8 = 256000 bytes. A
            // cap of 0 drops every non-empty chunk.
            long limit = maxBitrateKbps * 1024L / 8L;
            return bytesThisSecond <= limit;
        }
    }

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** @return false if starting this session would exceed capacity. */
    public synchronized boolean start(UUID id, int w, int h, int fps, int maxConcurrent) {
        // A limit of 0 or less means unlimited. A player already in the map may always restart,
        // even when the map is at capacity.
        if (maxConcurrent > 0 && sessions.size() >= maxConcurrent && !sessions.containsKey(id)) {
            return false;
        }
        sessions.put(id, new Session(id, w, h, fps));
        return true;
    }

    public void stop(UUID id) {
        sessions.remove(id);
    }

    public Session get(UUID id) {
        return sessions.get(id);
    }

    public boolean isStreaming(UUID id) {
        return sessions.containsKey(id);
    }

    /**
     * Read-only live view of the map's values. Iteration reflects concurrent starts and stops
     * without throwing.
     */
    public Collection<Session> all() {
        return Collections.unmodifiableCollection(sessions.values());
    }

    public void clear() {
        sessions.clear();
    }
}
