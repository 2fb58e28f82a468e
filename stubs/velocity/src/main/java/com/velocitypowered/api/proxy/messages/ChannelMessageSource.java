// Stand-in for the Velocity API: only what Camera Circles calls.
package com.velocitypowered.api.proxy.messages;

/** Where a plugin message comes from: a player or a backend connection. */
public interface ChannelMessageSource {
}
