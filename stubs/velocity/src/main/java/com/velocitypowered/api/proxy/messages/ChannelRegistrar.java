// Stand-in for the Velocity API: only what Camera Circles calls.
package com.velocitypowered.api.proxy.messages;

/** Channels whose messages the proxy turns into PluginMessageEvents. */
public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);

    void unregister(ChannelIdentifier... identifiers);
}
