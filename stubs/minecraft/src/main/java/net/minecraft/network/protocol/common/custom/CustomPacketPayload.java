// Stand-in for Minecraft's custom payload: a typed plugin message.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The payload type; its id is the channel name on the wire. */
    record Type<T extends CustomPacketPayload>(Identifier id) {}
}
