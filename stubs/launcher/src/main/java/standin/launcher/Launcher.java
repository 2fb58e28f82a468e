// The launcher: the example that does the host's part. It starts one server kind with the project
// loaded from its descriptor, then reads typed lines from stdin, one host action each. It holds no
// Camera Circles logic: each host and each modded client lives in a class loader of its own.
package standin.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public final class Launcher {
    private static final String HELP = String.join("\n",
            "join <name> [backend]              a player with the client mod joins",
            "leave <name>                       the player leaves",
            "move <name> <x> <y> <z> [world]    moves the player (world: e.g. world, world_nether / the_nether)",
            "op <name> | deop <name>            makes the player an operator, or not (also before it joins)",
            "perm <name> <node> true|false|unset  gives or denies a permission (also before it joins)",
            "send <name> <channel> [<hex>]      the player's client sends these raw bytes",
            "backend <name> <channel> [<hex>]   the player's backend sends these raw bytes (velocity)",
            "key <name> <key>                   the client presses a key (K, B, ESCAPE, ENTER, A..Z, 0..9, ...)",
            "click <name> <x> <y>               the client clicks its open screen",
            "screen <name> <file.png> [<x> <y>] saves the client's open screen, the mouse at x y",
            "texture <name> <player> <file.png> saves the player's circle texture as the client has it",
            "frame <name>                       lists the quads of one frame the client renders",
            "camera <name> first|third          switches the client's camera",
            "chat <name>                        shows the client's chat",
            "cmd <name>|console <command>       a player (or the console) runs a command",
            "wait <seconds>                     time passes (clients tick 20 times a second)",
            "stop                               stops everything");
    /** Jars that are the project or a stand-in host: every other jar in lib/ is a library. */
    private static final Set<String> NOT_LIBRARIES = Set.of("paper-standin.jar", "velocity-standin.jar",
            "minecraft-standin.jar", "cameracircles-plugin.jar", "cameracircles-fabric.jar",
            "webcam-shaded.jar", "webcam-capture.jar", "bridj.jar");

    private final Path lib;
    private final Host host;
    private final Map<String, Client> clients = new LinkedHashMap<>();
    /** Operator status and permissions given so far, by player name: the server keeps them. */
    private final Map<String, List<String[]>> grants = new LinkedHashMap<>();
    /** The network and the typed commands, run in order on the game thread. */
    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private int nextEntityId = 1;

    private Launcher(Path lib, String kind) throws Exception {
        this.lib = lib;
        this.host = switch (kind) {
            case "paper" -> new PaperHost();
            case "velocity" -> new VelocityHost();
            case "fabric" -> new FabricHost(true);
            case "vanilla" -> new FabricHost(false);
            default -> throw new IllegalArgumentException("unknown server kind " + kind);
        };
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: java -jar launcher.jar paper|velocity|fabric|vanilla");
            System.exit(2);
        }
        Path jar = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Launcher launcher = new Launcher(jar.resolveSibling("lib"), args[0]);
        Thread game = new Thread(launcher::gameLoop, "game");
        game.setDaemon(true);
        game.start();
        System.out.println("> " + args[0] + " is up. Type help for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+");
            if (w[0].equals("wait")) {
                Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                continue;
            }
            System.out.println("> " + line);
            String typed = line;
            CompletableFuture<Void> done = new CompletableFuture<>();
            launcher.work.add(() -> {
                try {
                    launcher.run(typed.split("\\s+"), typed);
                } catch (Exception e) {
                    Throwable t = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                    System.out.println("! " + t);
                }
                done.complete(null);
            });
            done.get();
            if (w[0].equals("stop")) break;
        }
        launcher.work.add(launcher::stop);
        game.join(5000);
        System.exit(0);
    }

    private void gameLoop() {
        long next = System.nanoTime();
        while (true) {
            runPending();
            for (Client c : new ArrayList<>(clients.values())) {
                try {
                    call(c.game, "tick");
                } catch (Exception e) {
                    System.out.println("! " + c.name + " tick: " + e);
                }
            }
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Runnable r = work.poll(sleep, TimeUnit.NANOSECONDS);
                    if (r != null) r.run();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void runPending() {
        Runnable r;
        while ((r = work.poll()) != null) r.run();
    }

    private void run(String[] w, String line) throws Exception {
        if (w.length > 1 && !Set.of("join", "op", "deop", "perm").contains(w[0]) && !w[1].equals("console")) client(w[1]);
        switch (w[0]) {
            case "help" -> System.out.println(HELP);
            case "join" -> join(w[1], w.length > 2 ? w[2] : "lobby");
            case "leave" -> leave(w[1]);
            case "move" -> {
                Client moved = client(w[1]);
                String from = moved.world;
                moved.world = w.length > 5 ? w[5] : "world";
                moved.x = Double.parseDouble(w[2]);
                moved.y = Double.parseDouble(w[3]);
                moved.z = Double.parseDouble(w[4]);
                host.move(moved.name, moved.world, moved.x, moved.y, moved.z);
                call(moved.game, "movePlayer", moved.id, moved.x, moved.y, moved.z);
                // A client's level holds the players in its own world only.
                for (Client c : clients.values()) {
                    if (c == moved) continue;
                    if (c.world.equals(from) && c.world.equals(moved.world)) call(c.game, "movePlayer", moved.id, moved.x, moved.y, moved.z);
                    else if (c.world.equals(from)) unsee(c, moved);
                    else if (c.world.equals(moved.world)) see(c, moved);
                }
            }
            case "op", "deop", "perm" -> {
                grants.computeIfAbsent(w[1], k -> new ArrayList<>()).add(w);
                if (clients.containsKey(w[1])) grant(w);
                else System.out.println("  (given when " + w[1] + " joins)");
            }
            case "send" -> client(w[1]).toServer.accept(w[2], w.length > 3 ? HexFormat.of().parseHex(w[3]) : new byte[0]);
            case "backend" -> host.fromBackend(w[1], w[2], w.length > 3 ? HexFormat.of().parseHex(w[3]) : new byte[0]);
            case "key" -> {
                Object game = client(w[1]).game;
                call(game, "pressKey", w[2]);
                call(game, "tick"); // the key mappings are read at the end of a tick
                System.out.println("  screen: " + call(game, "screen"));
            }
            case "click" -> {
                Object game = client(w[1]).game;
                call(game, "click", Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                System.out.println("  " + call(game, "screen"));
            }
            case "screen" -> {
                Object game = client(w[1]).game;
                List<?> drawn = (List<?>) call(game, "saveScreen", Path.of(w[2]),
                        w.length > 4 ? Integer.parseInt(w[3]) : 0, w.length > 4 ? Integer.parseInt(w[4]) : 0);
                System.out.println("  " + call(game, "screen") + " saved to " + w[2] + ": "
                        + String.join(" | ", drawn.stream().map(String::valueOf).toList()));
            }
            case "texture" -> System.out.println((Boolean) call(client(w[1]).game, "saveCircleTexture", client(w[2]).id, Path.of(w[3]))
                    ? "  saved " + w[3] : "  " + w[1] + " has no circle of " + w[2]);
            case "frame" -> print((List<?>) call(client(w[1]).game, "renderFrame", 1f));
            case "camera" -> call(client(w[1]).game, "setThirdPerson", w[2].equals("third"));
            case "chat" -> print((List<?>) call(client(w[1]).game, "chat"));
            case "cmd" -> host.command(w[1], line.substring(line.indexOf(w[1], 3) + w[1].length()).strip());
            case "stop" -> stop();
            default -> System.out.println("! unknown command; type help");
        }
    }

    private void grant(String[] w) throws Exception {
        if (w[0].equals("perm")) host.permission(w[1], w[2], w[3].equals("unset") ? null : Boolean.valueOf(w[3]));
        else host.op(w[1], w[0].equals("op"));
    }

    private static void print(List<?> lines) {
        lines.forEach(l -> System.out.println("  " + l));
    }

    private Client client(String name) {
        Client c = clients.get(name);
        if (c == null) throw new IllegalArgumentException("no player " + name);
        return c;
    }

    /** A modded client starts in its own class loader, connects, and the server puts it in play. */
    private void join(String name, String backend) throws Exception {
        if (clients.containsKey(name)) throw new IllegalArgumentException(name + " is already here");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        URLClassLoader loader = loader(ClassLoader.getPlatformClassLoader(), "minecraft-standin.jar", "cameracircles-fabric.jar");
        useDummyWebcams(loader);
        Object game = create(loader, "standin.minecraft.client.ClientHost", Path.of(name), name, id);
        call(game, "loadMods", loader);
        Client c = new Client(name, id, nextEntityId++, game);
        BiConsumer<String, byte[]> toServer = host.connect(name, id, backend,
                (channel, data) -> call(game, "receive", channel, data));
        for (String[] w : grants.getOrDefault(name, List.of())) grant(w);
        c.toServer = toServer;
        call(game, "connect", (BiConsumer<String, byte[]>) (channel, data) -> work.add(() -> toServer.accept(channel, data)));
        runPending(); // the client's channel registration reaches the server, which puts it in play
        for (Client other : clients.values()) {
            if (other.world.equals(c.world)) see(c, other);
        }
        clients.put(name, c);
        call(game, "joined", c.entityId, c.x, c.y, c.z);
    }

    private void leave(String name) throws Exception {
        Client c = client(name);
        host.leave(name);
        call(c.game, "disconnect");
        clients.remove(name);
        for (Client other : clients.values()) {
            if (other.world.equals(c.world)) call(other.game, "removePlayer", c.id);
        }
    }

    /** Each of the two clients gets the other player in its level. */
    private static void see(Client a, Client b) {
        call(a.game, "addPlayer", b.name, b.id, b.entityId, b.x, b.y, b.z);
        call(b.game, "addPlayer", a.name, a.id, a.entityId, a.x, a.y, a.z);
    }

    private static void unsee(Client a, Client b) {
        call(a.game, "removePlayer", b.id);
        call(b.game, "removePlayer", a.id);
    }

    private void stop() {
        try {
            for (String name : new ArrayList<>(clients.keySet())) leave(name);
            host.stop();
        } catch (Exception e) {
            System.out.println("! stop: " + e);
        }
        System.exit(0);
    }

    /**
     * The sarxos dummy driver, two cameras, in the client's own copy of the relocated library. Each
     * client stands for a machine of its own, so the library's cross-process device lock is off.
     */
    private static void useDummyWebcams(ClassLoader loader) throws Exception {
        String pkg = "com.bravavia.shadowed.sarxos.webcam.";
        Class<?> webcam = Class.forName(pkg + "Webcam", true, loader);
        Object driver = Class.forName(pkg + "ds.dummy.WebcamDummyDriver", true, loader)
                .getConstructor(int.class).newInstance(2);
        webcam.getMethod("setDriver", Class.forName(pkg + "WebcamDriver", true, loader)).invoke(null, driver);
        for (Object cam : (List<?>) webcam.getMethod("getWebcams").invoke(null)) call(call(cam, "getLock"), "disable");
    }

    private URLClassLoader loader(ClassLoader parent, String... jars) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String jar : jars) urls.add(lib.resolve(jar).toUri().toURL());
        if (parent == ClassLoader.getPlatformClassLoader()) {
            try (var files = Files.list(lib)) {
                for (Path p : files.sorted().toList()) {
                    if (!NOT_LIBRARIES.contains(p.getFileName().toString())) urls.add(p.toUri().toURL());
                }
            }
        }
        return new URLClassLoader(urls.toArray(URL[]::new), parent);
    }

    static Object call(Object target, String method, Object... args) {
        try {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + method + " on " + target.getClass().getName());
    }

    static Object create(ClassLoader loader, String type, Object... args) throws Exception {
        for (Constructor<?> c : Class.forName(type, true, loader).getConstructors()) {
            if (c.getParameterCount() == args.length) return c.newInstance(args);
        }
        throw new IllegalArgumentException("no constructor of " + type);
    }

    /** A player with the client mod, where the server last put it. */
    private static final class Client {
        final String name;
        final UUID id;
        final int entityId;
        final Object game;
        BiConsumer<String, byte[]> toServer;
        String world = "world";
        double x;
        double y = 64;
        double z;

        Client(String name, UUID id, int entityId, Object game) {
            this.name = name;
            this.id = id;
            this.entityId = entityId;
            this.game = game;
        }
    }

    /** What the launcher asks of a server kind. */
    private interface Host {
        BiConsumer<String, byte[]> connect(String name, UUID id, String backend, BiConsumer<String, byte[]> toClient) throws Exception;

        void leave(String name);

        void move(String name, String world, double x, double y, double z) throws Exception;

        void op(String name, boolean op);

        void permission(String name, String node, Boolean value) throws Exception;

        void command(String name, String line);

        default void fromBackend(String name, String channel, byte[] data) {
            System.out.println("  (only the velocity kind has backends)");
        }

        void stop();
    }

    /** The stand-in Paper server; the plugin from plugin.yml in a loader of its own. */
    private final class PaperHost implements Host {
        private final Object server;
        private final ClassLoader loader;
        private final Map<String, Object> players = new LinkedHashMap<>();

        PaperHost() throws Exception {
            loader = loader(ClassLoader.getPlatformClassLoader(), "paper-standin.jar");
            Properties props = new Properties();
            Path file = Path.of("server.properties");
            if (Files.exists(file)) try (var r = Files.newBufferedReader(file)) { props.load(r); }
            server = create(loader, "standin.paper.PaperServer", Boolean.parseBoolean(props.getProperty("online-mode", "true")));
            call(server, "load", loader(loader, "cameracircles-plugin.jar"));
            call(server, "start");
        }

        @Override
        public BiConsumer<String, byte[]> connect(String name, UUID id, String backend, BiConsumer<String, byte[]> toClient) {
            Object player = call(server, "connect", name, id, toClient);
            players.put(name, player);
            return (channel, data) -> call(player, "fromClient", channel, data);
        }

        @Override
        public void leave(String name) {
            call(players.remove(name), "quit");
        }

        @Override
        public void move(String name, String world, double x, double y, double z) throws Exception {
            Object location = create(loader, "org.bukkit.Location", call(server, "world", world), x, y, z);
            call(players.get(name), "teleport", location);
        }

        @Override
        public void op(String name, boolean op) {
            call(players.get(name), "setOp", op);
        }

        @Override
        public void permission(String name, String node, Boolean value) {
            call(players.get(name), "setPermission", node, value);
        }

        @Override
        public void command(String name, String line) {
            // Any command, known or not, gets only the unknown-command reply here, whereas a real
            // Paper server runs the commands it knows.
            System.out.println("[Server] Unknown command. Type \"/help\" for help.");
        }

        @Override
        public void stop() {
            call(server, "stop");
        }
    }

    /** The stand-in Velocity proxy; its backends are plain servers that print what reaches them. */
    private final class VelocityHost implements Host {
        private final Object proxy;
        private final ClassLoader loader;
        private final Map<String, Object> players = new LinkedHashMap<>();

        VelocityHost() throws Exception {
            loader = loader(ClassLoader.getPlatformClassLoader(), "velocity-standin.jar");
            proxy = create(loader, "standin.velocity.VelocityProxy");
            call(proxy, "load", loader(loader, "cameracircles-plugin.jar"));
            call(proxy, "start");
        }

        @Override
        public BiConsumer<String, byte[]> connect(String name, UUID id, String backend, BiConsumer<String, byte[]> toClient) {
            BiConsumer<String, byte[]> toBackend = (channel, data) -> System.out.println(
                    "[" + backend + "] " + name + " sent " + channel + " (" + data.length + " bytes)");
            Object player = call(proxy, "connect", name, id, backend, toClient, toBackend);
            players.put(name, player);
            return (channel, data) -> call(player, "fromClient", channel, data);
        }

        @Override
        public void leave(String name) {
            call(players.remove(name), "disconnect");
        }

        @Override
        public void move(String name, String world, double x, double y, double z) {
            System.out.println("[proxy] (the proxy does not track positions)");
        }

        @Override
        public void op(String name, boolean op) {
            System.out.println("[proxy] (the proxy has no operators; use perm)");
        }

        @Override
        public void permission(String name, String node, Boolean value) throws Exception {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object tristate = Enum.valueOf((Class) Class.forName("com.velocitypowered.api.permission.Tristate", true, loader),
                    value == null ? "UNDEFINED" : value ? "TRUE" : "FALSE");
            call(players.get(name), "setPermission", node, tristate);
        }

        @Override
        public void command(String name, String line) {
            // Every command is answered as unknown here, whereas a real Velocity proxy runs its
            // own commands, such as velocity.
            System.out.println("[proxy] Unknown command.");
        }

        @Override
        public void fromBackend(String name, String channel, byte[] data) {
            call(players.get(name), "fromServer", channel, data);
        }

        @Override
        public void stop() {
            call(proxy, "stop");
        }
    }

    /** The stand-in Minecraft server, with the mod from fabric.mod.json, or without it (vanilla). */
    private final class FabricHost implements Host {
        private final Object server;

        FabricHost(boolean withMod) throws Exception {
            ClassLoader loader = loader(ClassLoader.getPlatformClassLoader(), "minecraft-standin.jar");
            server = create(loader, "standin.minecraft.FabricServerHost", Path.of("."));
            if (withMod) call(server, "loadMods", loader(loader, "cameracircles-fabric.jar"));
            call(server, "start");
        }

        @Override
        @SuppressWarnings("unchecked")
        public BiConsumer<String, byte[]> connect(String name, UUID id, String backend, BiConsumer<String, byte[]> toClient) {
            return (BiConsumer<String, byte[]>) call(server, "connect", name, id, toClient);
        }

        @Override
        public void leave(String name) {
            call(server, "disconnect", name);
        }

        @Override
        public void move(String name, String world, double x, double y, double z) {
            String level = switch (world) {
                case "world" -> "minecraft:overworld";
                case "world_nether" -> "minecraft:the_nether";
                case "world_the_end" -> "minecraft:the_end";
                default -> world.contains(":") ? world : "minecraft:" + world;
            };
            call(server, "move", name, level, x, y, z);
        }

        @Override
        public void op(String name, boolean op) {
            call(server, op ? "op" : "deop", name);
        }

        @Override
        public void permission(String name, String node, Boolean value) {
            System.out.println("[Server] (no permission plugin: only operator status counts)");
        }

        @Override
        public void command(String name, String line) {
            if (name.equals("console")) call(server, "runConsoleCommand", line);
            else call(server, "runCommand", name, line);
        }

        @Override
        public void stop() {
            call(server, "stop");
        }
    }
}
