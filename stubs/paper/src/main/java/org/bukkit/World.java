// Stand-in for the Bukkit API: only what Camera Circles calls.
package org.bukkit;

public interface World {
    String getName();
}
