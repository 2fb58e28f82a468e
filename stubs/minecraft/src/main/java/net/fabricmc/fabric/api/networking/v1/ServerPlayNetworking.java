// Stand-in for Fabric API's ServerPlayNetworking: payload receivers and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    /** False if that type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True only for types the player's client registered. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.clientChannels().contains(type.id());
    }

    /** Encodes with the registered clientbound codec; the channel is the type id. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        byte[] data = PayloadTypeRegistry.clientboundPlay().encode(payload);
        player.sendToClient(payload.type().id().toString(), data);
    }

    /**
     * Host side: a message from the player's client. Decoded with the registered serverbound
     * codec and handed to the receiver; unknown or undecodable messages are dropped with a log line.
     */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, String channel, byte[] data) {
        Identifier id = Identifier.parse(channel);
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (handler == null || !PayloadTypeRegistry.serverboundPlay().isRegistered(id)) {
            player.level().getServer().log("No receiver for " + channel + " from " + player.getScoreboardName() + "; dropped");
            return;
        }
        CustomPacketPayload payload;
        try {
            payload = PayloadTypeRegistry.serverboundPlay().decode(id, data);
        } catch (RuntimeException e) {
            player.level().getServer().log("Could not decode " + channel + " from " + player.getScoreboardName()
                    + " (" + e + "); dropped");
            return;
        }
        handler.receive(payload, () -> player);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }
}
