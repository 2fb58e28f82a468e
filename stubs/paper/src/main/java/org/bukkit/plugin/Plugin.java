// Stand-in for the Bukkit API: only what Camera Circles calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    String getName();

    Server getServer();

    void onEnable();

    void onDisable();
}
