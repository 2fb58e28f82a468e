/*
 * Keeps one PlayerCircle per streamer UUID in a static concurrent map, and closes every circle
 * that is replaced, removed, cleared or evicted so its textures are freed. Stream start and stop
 * events add and remove entries, render code looks them up, and tickGc drops circles whose last
 * frame is more than five seconds old.
 */
package com.bravavia.cameracircles.fabric.client.render;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks {@link PlayerCircle}s by streamer UUID so the render layer and HUD can
 * look them up uniformly. Streams that haven't sent a frame for {@link #STALE_AFTER_MS}
 * are evicted by {@link #tickGc()}.
 */
public final class CircleRegistry {

    private static final Map<UUID, PlayerCircle> CIRCLES = new ConcurrentHashMap<>();
    private static final long STALE_AFTER_MS = 5_000L;

    private CircleRegistry() {}

    public static void onStreamStart(UUID id, int width, int height) {
        // A second start for the same UUID replaces the entry, so the old circle is closed here.
        PlayerCircle old = CIRCLES.put(id, new PlayerCircle(id, width, height));
        if (old != null) old.close();
    }

    public static void onStreamStop(UUID id) {
        PlayerCircle c = CIRCLES.remove(id);
        if (c != null) c.close();
    }

    public static PlayerCircle get(UUID id) {
        return CIRCLES.get(id);
    }

    /**
     * This returns the map's live values view, so later changes show up in it.
     */
    public static Iterable<PlayerCircle> all() {
        return CIRCLES.values();
    }

    public static boolean isEmpty() {
        return CIRCLES.isEmpty();
    }

    public static void clear() {
        CIRCLES.values().forEach(PlayerCircle::close);
        CIRCLES.clear();
    }

    public static void tickGc() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, PlayerCircle>> it = CIRCLES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PlayerCircle> e = it.next();
            PlayerCircle c = e.getValue();
            // A lastFrameMs of 0 means no frame has arrived yet, so such circles are never evicted
            // here. With a last frame at 10000, now = 15001 evicts the circle, while 15000 keeps
            // it.
            if (c.lastFrameMs() > 0 && now - c.lastFrameMs() > STALE_AFTER_MS) {
                it.remove();
                c.close();
            }
        }
    }
}
