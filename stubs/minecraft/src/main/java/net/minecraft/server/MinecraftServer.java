// Stand-in for Minecraft's MinecraftServer: its levels, player list and commands.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    public static final Identifier OVERWORLD = Identifier.fromNamespaceAndPath("minecraft", "overworld");

    private final PlayerList playerList = new PlayerList();
    private final Map<Identifier, ServerLevel> levels = new ConcurrentHashMap<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    public PlayerList getPlayerList() { return playerList; }

    /** The level of that dimension, made the first time it is asked for. */
    public ServerLevel getLevel(Identifier dimension) {
        return levels.computeIfAbsent(dimension, d -> new ServerLevel(this, d));
    }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() { return commands; }

    /** The server console: prints to stdout. */
    public void log(String line) { System.out.println("[fabric-server] " + line); }
}
