// Stand-in for the Velocity API: only what Camera Circles calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/** A player's connection to its backend server. */
public interface ServerConnection extends ChannelMessageSource {
    Player getPlayer();
}
