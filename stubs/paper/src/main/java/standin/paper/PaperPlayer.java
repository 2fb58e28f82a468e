// Stand-in for a player on the Paper server, joined to its client by plugin messages.
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PaperPlayer implements Player {
    private final PaperServer server;
    private final String name;
    private final UUID id;
    private final BiConsumer<String, byte[]> client;
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile Location location;

    PaperPlayer(PaperServer server, String name, UUID id, BiConsumer<String, byte[]> client, Location at) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.client = client;
        this.location = at;
    }

    /**
     * A plugin message from this player's client. {@code minecraft:register} adds the NUL-separated
     * channel names it can receive and puts the player in play; any other channel goes to the
     * messenger as it is.
     */
    public void fromClient(String channel, byte[] data) {
        if (channel.equals("minecraft:register")) {
            for (String c : new String(data, StandardCharsets.UTF_8).split("\0")) {
                if (!c.isEmpty()) channels.add(c);
            }
            server.join(this);
        } else {
            server.getMessenger().dispatch(this, channel, data);
        }
    }

    /** The client leaves: PlayerQuitEvent fires, then the player is gone. */
    public void quit() {
        server.quit(this);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Sets a permission explicitly; null unsets it. */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node);
        else permissions.put(node, value);
    }

    public void teleport(Location to) {
        location = to;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /** An explicit value, else the default plugin.yml declares for the node, else op status. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        String def = server.permissionDefault(node);
        if (def == null) return op;
        return switch (def.toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return Collections.unmodifiableSet(channels);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoing(source, channel)) {
            throw new IllegalArgumentException("Outgoing channel not registered: " + channel);
        }
        client.accept(channel, message);
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return name;
    }
}
