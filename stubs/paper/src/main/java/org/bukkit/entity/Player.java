// Stand-in for the Bukkit API: only what Camera Circles calls.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public interface Player {
    String getName();

    UUID getUniqueId();

    boolean hasPermission(String node);

    /** The channels this player's client registered. */
    Set<String> getListeningPluginChannels();

    /** Sends to this player's client, on a channel the plugin registered as outgoing. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);

    World getWorld();

    Location getLocation();
}
