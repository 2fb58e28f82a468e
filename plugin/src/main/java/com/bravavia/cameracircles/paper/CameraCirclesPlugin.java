/*
 * Wires the relay together on enable: loads config from the data folder, creates the stream
 * registry, and hands both to the network bridge, which registers plugin channels. It then listens
 * for player quits and prints the console banner. On disable it unregisters the channels and drops
 * every stream session. Quit events go to the network so viewers of a leaving streamer are told to
 * stop.
 */
package com.bravavia.cameracircles.paper;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Standalone Paper server plugin: relays video frames between Camera Circles clients.
 * Configuration lives in {@code server.json} inside the plugin's data folder.
 */
public final class CameraCirclesPlugin extends JavaPlugin implements Listener {

    private PaperConfig config;
    private PaperStreams streams;
    private PaperNetwork network;

    @Override
    public void onEnable() {
        // A folder that cannot be created is only logged, and startup continues.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create data folder; using defaults in-memory only.");
        }
        this.config = new PaperConfig(this);
        this.config.load();
        this.streams = new PaperStreams();
        this.network = new PaperNetwork(this, config, streams);
        this.network.register();
        getServer().getPluginManager().registerEvents(this, this);
        StartupBanner.print(this);
    }

    @Override
    public void onDisable() {
        if (network != null) network.unregister();
        if (streams != null) streams.clear();
        getLogger().info("Camera Circles disabled.");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        network.onPlayerQuit(e.getPlayer());
    }
}
