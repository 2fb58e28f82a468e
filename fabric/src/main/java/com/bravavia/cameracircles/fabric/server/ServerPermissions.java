/*
 * Decides who may stream and who may run admin commands. Admin status comes from the server's
 * operator list.
 */
package com.bravavia.cameracircles.fabric.server;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * Permission helpers. Admin commands require vanilla operator status;
 * broadcasting is open to every player.
 */
public final class ServerPermissions {
    public static final String NODE_BROADCAST = "cameracircles.use";
    public static final String NODE_ADMIN     = "cameracircles.admin";

    private ServerPermissions() {}

    /**
     * Returns true for every player, so the canBroadcast checks in the networking code never
     * reject.
     */
    public static boolean canBroadcast(ServerPlayer player) { return true; }

    public static boolean isAdmin(ServerPlayer player) { return isOp(player); }

    public static boolean isOp(ServerPlayer player) {
        // The operator lookup goes through the player list, using a NameAndId built from the
        // player's game profile.
        NameAndId nai = new NameAndId(player.getGameProfile());
        return player.level().getServer().getPlayerList().isOp(nai);
    }
}
