/*
 * Boots the Camera Circles relay inside a Velocity proxy and routes proxy events into it. On proxy
 * initialization it prepares the data directory, loads the config, creates the stream table and
 * network handler, registers the plugin channels and logs a banner. After that, plugin-message and
 * disconnect events are handed to the network handler. Shutdown unregisters the channels and drops
 * all streams. The config, streams and network fields stay null until initialization finishes, so
 * each later handler checks for null first.
 */
package com.bravavia.cameracircles.velocity;

import com.bravavia.cameracircles.common.Protocol;
import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * Velocity plugin main class. Relays Camera Circles packets in the proxy so
 * the same relay spans every backend. The plugin channels are handled here
 * and not forwarded, so backends running Camera Circles stay inert.
 */
@Plugin(
        id = "cameracircles",
        name = "CameraCircles",
        version = "1.0-SNAPSHOT",
        authors = {"Example Author"},
        description = "Camera Circles router for Velocity (cross-backend webcam relay).")
public final class CameraCirclesVelocity {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDir;

    // These are built in onInit, not the constructor, so the event handlers below guard against an
    // event arriving before initialization has completed.
    private VelocityConfig config;
    private VelocityStreams streams;
    private VelocityNetwork network;

    @Inject
    public CameraCirclesVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDir) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDir = dataDir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        try {
            // A failure here is only logged: startup continues, and the config load below still
            // runs against the same path.
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            logger.warn("Could not create data dir {} — using in-memory defaults.", dataDir, e);
        }

        this.config = new VelocityConfig(dataDir);
        config.load();

        this.streams = new VelocityStreams();
        this.network = new VelocityNetwork(proxy, logger, config, streams);
        network.register();

        // The version is a literal repeated from the @Plugin annotation, so both need changing
        // together.
        StartupBanner.print(logger, "1.0-SNAPSHOT", dataDir);
        logger.info("Camera Circles enabled on Velocity (protocol v{}).", Protocol.VERSION);
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        if (network != null) network.unregister();
        if (streams != null) streams.clear();
        logger.info("Camera Circles disabled.");
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (network != null) network.onPluginMessage(event);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        if (network != null) network.onPlayerDisconnect(event.getPlayer());
    }
}
