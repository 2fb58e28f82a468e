// Stand-in for Minecraft's ServerPlayer: a connected player and the link to its client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final BiConsumer<String, byte[]> toClient;
    private final Set<Identifier> clientChannels = ConcurrentHashMap.newKeySet();

    public ServerPlayer(ServerLevel level, int id, GameProfile profile, BiConsumer<String, byte[]> toClient) {
        super(level, id, profile);
        this.toClient = toClient;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    /** The channels this player's client registered with {@code minecraft:register}. */
    public Set<Identifier> clientChannels() { return clientChannels; }

    /** Hands (channel, bytes) to this player's client. */
    public void sendToClient(String channel, byte[] data) { toClient.accept(channel, data); }

    /** Chat goes to the client as channel {@code minecraft:chat}, the text in UTF-8. */
    @Override public void sendSystemMessage(Component message) {
        sendToClient("minecraft:chat", message.getString().getBytes(StandardCharsets.UTF_8));
    }
}
