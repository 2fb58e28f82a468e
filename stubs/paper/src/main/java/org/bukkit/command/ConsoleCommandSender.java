// Stand-in for the Bukkit API: only what Camera Circles calls.
package org.bukkit.command;

public interface ConsoleCommandSender {
    void sendMessage(String message);
}
