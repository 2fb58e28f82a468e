// Stand-in for the Bukkit API: only what Camera Circles calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    /** Drops all of the plugin's incoming channels. */
    void unregisterIncomingPluginChannel(Plugin plugin);

    /** Drops all of the plugin's outgoing channels. */
    void unregisterOutgoingPluginChannel(Plugin plugin);
}
