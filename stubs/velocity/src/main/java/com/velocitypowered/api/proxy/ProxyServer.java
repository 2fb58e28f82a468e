// Stand-in for the Velocity API: only what Camera Circles calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

import java.util.Collection;

public interface ProxyServer {
    Collection<Player> getAllPlayers();

    ChannelRegistrar getChannelRegistrar();
}
