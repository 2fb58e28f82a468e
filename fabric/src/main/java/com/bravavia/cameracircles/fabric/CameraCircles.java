/*
 * Server-side entrypoint: it registers the payload codecs, server receivers and commands, then
 * hooks the server lifecycle and player connections. Config is read when a server starts and
 * stream state is cleared when it stops. Each joining player gets the current settings and then
 * the streams already running.
 */
package com.bravavia.cameracircles.fabric;

import com.bravavia.cameracircles.common.Protocol;
import com.bravavia.cameracircles.fabric.server.ServerCommands;
import com.bravavia.cameracircles.fabric.server.ServerConfig;
import com.bravavia.cameracircles.fabric.server.ServerNetwork;
import com.bravavia.cameracircles.fabric.server.ServerStreams;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CameraCircles implements ModInitializer {
    public static final String MOD_ID = "cameracircles";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Payload type readers/writers are registered up front, together
        // with the server receivers and commands; the client wires its
        // receivers in CameraCirclesClient.onInitializeClient().
        ServerNetwork.registerPayloads();
        ServerNetwork.registerReceivers();
        ServerCommands.register();

        // Loading here rather than in onInitialize means the config file is reread each time a
        // server starts.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            ServerConfig.load();
            LOG.info("CameraCircles: server config loaded from {}", ServerConfig.file());
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerStreams.clear());

        // The settings packet is what the client's presence check waits for; without it the client
        // warns after three seconds that the server lacks the mod.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerNetwork.sendSettingsTo(handler.player);
            ServerNetwork.replayActiveStreamsTo(handler.player);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ServerNetwork.onPlayerDisconnect(handler.player));

        // getImplementationVersion returns null when the jar manifest has no version, and the log
        // line then shows null.
        LOG.info("CameraCircles {} (protocol v{}) initialised.",
                CameraCircles.class.getPackage().getImplementationVersion(),
                Protocol.VERSION);
    }
}
