/*
 * Registers the admin-only cameracircles command with three subcommands. reload rereads the server
 * config and pushes the new limits to every online player. list reports each active stream's size
 * and frame rate. kick stops the streams of the given profiles.
 */
package com.bravavia.cameracircles.fabric.server;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class ServerCommands {
    private ServerCommands() {}

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) ->
                dispatcher.register(Commands.literal("cameracircles")
                        .requires(src -> src.getPlayer() != null && ServerPermissions.isAdmin(src.getPlayer()))
                        .then(Commands.literal("reload").executes(ctx -> {
                            // The config is reloaded before settings are sent, so clients receive
                            // the newly clamped limits.
                            ServerConfig.load();
                            ctx.getSource().sendSuccess(() -> Component.literal("Camera Circles config reloaded."), true);
                            // Push updated limits to every connected client.
                            ctx.getSource().getServer().getPlayerList().getPlayers()
                                    .forEach(ServerNetwork::sendSettingsTo);
                            return 1;
                        }))
                        .then(Commands.literal("list").executes(ctx -> {
                            int n = ServerStreams.count();
                            StringBuilder sb = new StringBuilder("Active streamers (").append(n).append("):");
                            ServerStreams.all().forEach(s -> {
                                ServerPlayer p = ctx.getSource().getServer().getPlayerList().getPlayer(s.playerId);
                                // Streamers not found in the player list are shown by UUID instead
                                // of name.
                                String name = p != null ? p.getScoreboardName() : s.playerId.toString();
                                sb.append("\n - ").append(name).append(' ')
                                        .append(s.width).append('x').append(s.height).append('@').append(s.fps).append("fps");
                            });
                            ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                            // The command result is the number of active streams.
                            return n;
                        }))
                        .then(Commands.literal("kick").then(Commands.argument("target", GameProfileArgument.gameProfile())
                                .executes(ctx -> {
                                    int kicked = 0;
                                    // Online targets go through the disconnect path, which also
                                    // notifies viewers; offline ones only have their session
                                    // removed.
                                    for (NameAndId profile : GameProfileArgument.getGameProfiles(ctx, "target")) {
                                        ServerPlayer p = ctx.getSource().getServer().getPlayerList().getPlayer(profile.id());
                                        // An online streamer's viewers are told the stream stopped, as when a streamer leaves.
                                        if (p != null) ServerNetwork.onPlayerDisconnect(p); else ServerStreams.stop(profile.id());
                                        kicked++;
                                    }
                                    // Copied into an effectively final local so the message lambda
                                    // can capture it.
                                    int finalKicked = kicked;
                                    ctx.getSource().sendSuccess(() -> Component.literal("Stopped " + finalKicked + " stream(s)."), true);
                                    return kicked;
                                })))
        ));
    }

}
