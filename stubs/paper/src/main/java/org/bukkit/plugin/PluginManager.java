// Stand-in for the Bukkit API: only what Camera Circles calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's {@code @EventHandler} methods. */
    void registerEvents(Listener listener, Plugin plugin);
}
