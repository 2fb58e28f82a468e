// Stand-in for Minecraft's PlayerList: the players in play and the op list.
package net.minecraft.server.players;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Names match ignoring case. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isOp(NameAndId player) { return ops.contains(player.id()); }

    /**
     * This only records the UUID, whereas Minecraft's op also stores a permission level and sends
     * it to the player.
     */
    public void op(NameAndId player) { ops.add(player.id()); }

    public void deop(NameAndId player) { ops.remove(player.id()); }
}
