// Stand-in for the Velocity API: only what Camera Circles calls.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    /** The channel name on the wire. */
    String getId();
}
