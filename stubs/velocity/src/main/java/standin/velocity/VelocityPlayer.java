// Stand-in for a player on the Velocity proxy, between its client and its backend server.
package standin.velocity;

import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class VelocityPlayer implements Player {
    private final VelocityProxy proxy;
    private final String name;
    private final UUID id;
    private final BiConsumer<String, byte[]> client;
    private final BiConsumer<String, byte[]> server;
    private final Map<String, Tristate> permissions = new ConcurrentHashMap<>();
    private final ServerConnection connection = () -> this;

    VelocityPlayer(VelocityProxy proxy, String name, UUID id,
            BiConsumer<String, byte[]> client, BiConsumer<String, byte[]> server) {
        this.proxy = proxy;
        this.name = name;
        this.id = id;
        this.client = client;
        this.server = server;
    }

    /** A message from the client: an event on a registered channel, then on to the backend if forwarded. */
    public void fromClient(String channel, byte[] data) {
        if (proxy.passes(this, channel, data)) server.accept(channel, data);
    }

    /** A message from the backend: an event (source: the connection), then on to the client if forwarded. */
    public void fromServer(String channel, byte[] data) {
        if (proxy.passes(connection, channel, data)) client.accept(channel, data);
    }

    public void disconnect() {
        proxy.disconnect(this);
    }

    /** Sets a permission explicitly; UNDEFINED unsets it. */
    public void setPermission(String node, Tristate value) {
        if (value == Tristate.UNDEFINED) permissions.remove(node);
        else permissions.put(node, value);
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Tristate getPermissionValue(String permission) {
        return permissions.getOrDefault(permission, Tristate.UNDEFINED);
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        client.accept(identifier.getId(), data);
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
