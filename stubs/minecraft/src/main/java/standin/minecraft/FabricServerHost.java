// Stand-in for a dedicated Minecraft server with Fabric: what a launcher or a test drives.
package standin.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;

/**
 * One server per class loader. Messages go both ways as (channel, bytes): the client's sink is
 * given to {@link #connect}, which returns the sink the client hands its messages to. Every
 * action runs under this host's lock, as on the one server thread.
 */
public final class FabricServerHost {
    private final MinecraftServer server = new MinecraftServer();
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private int nextEntityId = 1;

    private static final class Connection {
        final ServerPlayer player;
        ServerGamePacketListenerImpl handler;

        Connection(ServerPlayer player) { this.player = player; }
    }

    /** The config dir is {@code <gameDir>/config}. */
    public FabricServerHost(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
    }

    /** Runs the {@code main} entrypoints of every fabric.mod.json the loader sees. */
    public List<String> loadMods(ClassLoader loader) throws IOException {
        return FabricMods.initialise(loader, false);
    }

    /** Builds the command tree (CommandRegistrationCallback), then fires SERVER_STARTING. */
    public synchronized void start() {
        server.log("Starting server in " + FabricLoader.getInstance().getGameDir());
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommandDispatcher(),
                new CommandBuildContext() {}, Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        server.log("Done");
    }

    /** Fires SERVER_STOPPING, then disconnects every player. */
    public synchronized void stop() {
        server.log("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (String name : new ArrayList<>(connections.keySet())) disconnect(name);
    }

    /**
     * Accepts a connection: the player exists in the overworld at (0, 64, 0) but is not in play
     * until its client sends {@code minecraft:register}. Returns where that client's messages go.
     */
    public synchronized BiConsumer<String, byte[]> connect(String name, UUID id, BiConsumer<String, byte[]> toClient) {
        if (connections.containsKey(name)) throw new IllegalStateException(name + " is already connected");
        ServerPlayer player = new ServerPlayer(server.getLevel(MinecraftServer.OVERWORLD), nextEntityId++,
                new GameProfile(id, name), toClient);
        player.setPos(0, 64, 0);
        player.setOldPos();
        Connection conn = new Connection(player);
        connections.put(name, conn);
        server.log(name + " (" + id + ") connected with entity id " + player.getId());
        return (channel, data) -> receive(conn, channel, data);
    }

    private synchronized void receive(Connection conn, String channel, byte[] data) {
        ServerPlayer player = conn.player;
        if (connections.get(player.getScoreboardName()) != conn) return; // gone
        if (channel.equals("minecraft:register")) {
            for (String c : new String(data, StandardCharsets.UTF_8).split("\0")) {
                if (!c.isEmpty()) player.clientChannels().add(Identifier.parse(c));
            }
            if (conn.handler == null) join(conn);
            return;
        }
        if (conn.handler == null) {
            server.log("Dropped " + channel + " from " + player.getScoreboardName() + ": not in play yet");
            return;
        }
        try {
            ServerPlayNetworking.receive(player, channel, data);
        } catch (RuntimeException e) {
            server.log("Error handling " + channel + " from " + player.getScoreboardName() + ": " + e);
        }
    }

    private void join(Connection conn) {
        ServerPlayer player = conn.player;
        conn.handler = new ServerGamePacketListenerImpl(player);
        server.getPlayerList().getPlayers().add(player);
        server.log(player.getScoreboardName() + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(conn.handler,
                payload -> ServerPlayNetworking.send(player, payload), server);
    }

    /** Fires DISCONNECT (if the player was in play), then removes the player. */
    public synchronized void disconnect(String name) {
        Connection conn = connection(name);
        if (conn.handler != null) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(conn.handler, server);
            server.getPlayerList().getPlayers().remove(conn.player);
            server.log(name + " left the game");
        }
        connections.remove(name);
    }

    /** Puts the player in that level (e.g. "minecraft:the_nether") at that position. */
    public synchronized void move(String name, String level, double x, double y, double z) {
        ServerPlayer player = connection(name).player;
        player.setLevel(server.getLevel(Identifier.parse(level)));
        player.setPos(x, y, z);
        server.log(name + " is now in " + level + " at " + player.position());
    }

    public synchronized void op(String name) {
        server.getPlayerList().op(new NameAndId(connection(name).player.getGameProfile()));
        server.log("Made " + name + " a server operator");
    }

    public synchronized void deop(String name) {
        server.getPlayerList().deop(new NameAndId(connection(name).player.getGameProfile()));
        server.log("Made " + name + " no longer a server operator");
    }

    /** A player types a command (with or without the leading slash); returns its result, 0 on failure. */
    public synchronized int runCommand(String name, String line) {
        Connection conn = connection(name);
        if (conn.handler == null) throw new IllegalStateException(name + " is not in play");
        return run(new CommandSourceStack(server, conn.player), line);
    }

    /** The console runs a command. */
    public synchronized int runConsoleCommand(String line) {
        return run(new CommandSourceStack(server, null), line);
    }

    private int run(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        server.log(source.getTextName() + " issued server command: /" + command);
        try {
            return server.getCommandDispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            server.log("Command /" + command + " failed: " + e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    public synchronized int entityId(String name) { return connection(name).player.getId(); }

    private Connection connection(String name) {
        Connection conn = connections.get(name);
        if (conn == null) throw new IllegalArgumentException("No player " + name);
        return conn;
    }
}
