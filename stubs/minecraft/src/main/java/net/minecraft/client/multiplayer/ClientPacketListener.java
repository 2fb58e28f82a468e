// Stand-in for Minecraft's client play connection: the player list and the link to the server.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();
    private final BiConsumer<String, byte[]> toServer;
    private volatile boolean open = true;

    public ClientPacketListener(BiConsumer<String, byte[]> toServer) { this.toServer = toServer; }

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    /** Host side: the server announced this player (or that it left). */
    public void addPlayerInfo(GameProfile profile) { players.put(profile.id(), new PlayerInfo(profile)); }

    public void removePlayerInfo(UUID id) { players.remove(id); }

    /** Host side: hands (channel, bytes) to the server; nothing goes out once the connection is closed. */
    public void send(String channel, byte[] data) {
        if (open) toServer.accept(channel, data);
    }

    public void close() { open = false; }
}
