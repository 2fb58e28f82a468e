// Stand-in for Fabric API's server play connection events: join and disconnect.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Join> JOIN = Event.create(listeners -> (handler, sender, server) -> {
        for (Join l : listeners) l.onPlayReady(handler, sender, server);
    });

    public static final Event<Disconnect> DISCONNECT = Event.create(listeners -> (handler, server) -> {
        for (Disconnect l : listeners) l.onPlayDisconnect(handler, server);
    });

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
