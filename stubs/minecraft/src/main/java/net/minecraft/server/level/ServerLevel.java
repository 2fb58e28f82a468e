// Stand-in for Minecraft's ServerLevel: a dimension on a server.
package net.minecraft.server.level;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Keeps only its server and dimension here.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, Identifier dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
}
