// Stand-in for the Paper server's plugin messenger: channel registrations and delivery.
package standin.paper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class PaperMessenger implements Messenger {
    private record Reg(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private final List<Reg> incoming = new CopyOnWriteArrayList<>();
    private final List<Reg> outgoing = new CopyOnWriteArrayList<>();

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Reg(plugin, channel, listener));
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Reg(plugin, channel, null));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.plugin == plugin);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(r -> r.plugin == plugin);
    }

    /** Hands a player's message to every listener of that incoming channel; others reach nothing. */
    public void dispatch(Player player, String channel, byte[] message) {
        for (Reg r : incoming) {
            if (r.channel.equals(channel)) r.listener.onPluginMessageReceived(channel, player, message);
        }
    }

    public boolean isOutgoing(Plugin plugin, String channel) {
        return outgoing.stream().anyMatch(r -> r.plugin == plugin && r.channel.equals(channel));
    }
}
