// Stand-in for Fabric API's ClientPlayNetworking: payload receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /** Encodes with the registered serverbound codec; the channel is the type id. From any thread. */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
        connection.send(payload.type().id().toString(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    /** False if that type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels with a receiver: what the client registers with the server. */
    public static Set<Identifier> getGlobalReceivers() { return Set.copyOf(RECEIVERS.keySet()); }

    /**
     * Host side, on the client thread: a message from the server. Decoded with the registered
     * clientbound codec and handed to its receiver; channels with no receiver are ignored.
     */
    @SuppressWarnings("unchecked")
    public static void receive(String channel, byte[] data) {
        Identifier id = Identifier.parse(channel);
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (handler == null) return;
        CustomPacketPayload payload;
        try {
            payload = PayloadTypeRegistry.clientboundPlay().decode(id, data);
        } catch (RuntimeException e) {
            System.out.println("[client] Could not decode " + channel + " (" + e + "); dropped");
            return;
        }
        handler.receive(payload, Minecraft::getInstance);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    @FunctionalInterface
    public interface Context { Minecraft client(); }
}
