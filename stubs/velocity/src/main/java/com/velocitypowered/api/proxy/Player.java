// Stand-in for the Velocity API: only what Camera Circles calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.UUID;

public interface Player extends ChannelMessageSource {
    String getUsername();

    UUID getUniqueId();

    /** An explicitly set value, else UNDEFINED. */
    Tristate getPermissionValue(String permission);

    /** Sends to this player's client. */
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
