// Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    /** A player's source, or the console's when player is null. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return player != null ? player.getScoreboardName() : "Server"; }

    /** Feedback to the source; when broadcast, also to the other online ops and the console. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        String text = message.get().getString();
        tell(text);
        if (!broadcastToOps) return;
        String relayed = "[" + getTextName() + ": " + text + "]";
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op != player && server.getPlayerList().isOp(new NameAndId(op.getGameProfile()))) {
                op.sendSystemMessage(Component.literal(relayed));
            }
        }
        if (player != null) server.log(relayed);
    }

    public void sendFailure(Component message) { tell(message.getString()); }

    private void tell(String text) {
        if (player != null) player.sendSystemMessage(Component.literal(text));
        else server.log(text);
    }
}
