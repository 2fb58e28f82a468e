// Stand-in for Fabric API's ClientTickEvents: only what Camera Circles calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<EndTick> END_CLIENT_TICK = Event.create(listeners -> client -> {
        for (EndTick l : listeners) l.onEndTick(client);
    });

    @FunctionalInterface
    public interface EndTick { void onEndTick(Minecraft client); }
}
