package com.bravavia.cameracircles.paper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory registry of active streams keyed by source player UUID. Tracks dimensions and rate
 * counters so the relay can clamp on incoming chunks. Does not own frame buffers — those are
 * forwarded straight through to receivers.
 */
public final class PaperStreams {

    public static final class Session {
        public final UUID playerId;
        public final int width;
        public final int height;
        public final int fps;
        private long bytesThisSecond;
        private long secondEpoch;

        Session(UUID id, int w, int h, int fps) {
            this.playerId = id;
            this.width = w;
            this.height = h;
            this.fps = fps;
            this.secondEpoch = System.currentTimeMillis() / 1000L;
        }

        /** @return true if the chunk fits under the configured bitrate cap. */
        synchronized boolean recordAndCheck(int bytes, int maxBitrateKbps) {
            // The window is the current wall-clock second. Crossing into a new second resets the
            // count.
            long nowSec = System.currentTimeMillis() / 1000L;
            if (nowSec != secondEpoch) {
                secondEpoch = nowSec;
                bytesThisSecond = 0;
            }
            // Rejected chunks still count, so once over the cap every later chunk in that second
            // is refused.
            bytesThisSecond += bytes;
            // Example: 800 kbps gives 800 * 1024 / 8 = 102400 bytes per second. A cap of 0 refuses
            // every non-empty chunk.
            long limit = maxBitrateKbps * 1024L / 8L;
            return bytesThisSecond <= limit;
        }
    }

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** @return false if {@code maxConcurrent} is hit. Existing streams of the same player are replaced. */
    public boolean start(UUID id, int w, int h, int fps, int maxConcurrent) {
        // A limit of 0 or less means unlimited. A player already streaming may always restart.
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

    public Collection<Session> all() {
        // This is a read-only view over the live map, not a copy.
        return Collections.unmodifiableCollection(sessions.values());
    }

    public void clear() {
        sessions.clear();
    }
}
