// Stand-in for Fabric API's LevelRenderEvents: only what Camera Circles calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<AfterTranslucentFeatures> AFTER_TRANSLUCENT_FEATURES = Event.create(listeners -> ctx -> {
        for (AfterTranslucentFeatures l : listeners) l.afterTranslucentFeatures(ctx);
    });

    @FunctionalInterface
    public interface AfterTranslucentFeatures { void afterTranslucentFeatures(LevelRenderContext context); }
}
