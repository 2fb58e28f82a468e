// Stand-in for the Bukkit API: only what Camera Circles calls.
package org.bukkit.event;

public interface Listener {
}
