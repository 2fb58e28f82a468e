// Stand-in for the Velocity API: only what Camera Circles calls.
package com.velocitypowered.api.proxy.messages;

/** A {@code namespace:name} channel. */
public record MinecraftChannelIdentifier(String namespace, String name) implements ChannelIdentifier {
    public static MinecraftChannelIdentifier create(String namespace, String name) {
        return new MinecraftChannelIdentifier(namespace, name);
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }
}
