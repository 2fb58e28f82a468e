// Stand-in for the Paper server: loads plugins from plugin.yml, runs players, channels and events.
package standin.paper;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One server per class loader (it sets {@link Bukkit}'s server). Its root directory is the process
 * working directory: plugins get {@code plugins/<name>/}.
 */
public final class PaperServer implements Server, PluginManager {
    private record NamedWorld(String name) implements World {
        @Override
        public String getName() {
            return name;
        }
    }

    private final boolean onlineMode;
    private final PaperMessenger messenger = new PaperMessenger();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<PaperPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public PaperServer(boolean onlineMode) {
        this.onlineMode = onlineMode;
        Bukkit.setServer(this);
    }

    public PaperServer() {
        this(true);
    }

    /** Reads plugin.yml from the loader and builds its main class; start() enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile d;
        try (InputStream in = Objects.requireNonNull(loader.getResourceAsStream("plugin.yml"), "plugin.yml")) {
            d = new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        JavaPlugin p = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
        p.init(this, d, new File("plugins", d.getName()));
        plugins.add(p);
        return p;
    }

    public void start() {
        for (JavaPlugin p : plugins) {
            System.out.println("[Server] Enabling " + p.getName() + " v" + p.getDescription().getVersion());
            p.onEnable();
        }
    }

    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            System.out.println("[Server] Disabling " + plugins.get(i).getName());
            plugins.get(i).onDisable();
        }
    }

    /** The world of that name, the same object each time. */
    public World world(String name) {
        return worlds.computeIfAbsent(name, NamedWorld::new);
    }

    /** A client connects; the player is in play once its client sends minecraft:register. */
    public PaperPlayer connect(String name, UUID id, BiConsumer<String, byte[]> client) {
        return new PaperPlayer(this, name, id, client, new Location(world("world"), 0, 64, 0));
    }

    void join(PaperPlayer p) {
        if (online.contains(p)) return;
        online.add(p);
        System.out.println("[Server] " + p.getName() + " joined the game");
    }

    void quit(PaperPlayer p) {
        if (!online.contains(p)) return;
        callEvent(new PlayerQuitEvent(p));
        online.remove(p);
        System.out.println("[Server] " + p.getName() + " left the game");
    }

    /** Calls every registered public {@code @EventHandler} method whose parameter takes the event. */
    public void callEvent(Object event) {
        for (Listener l : listeners) {
            for (Method m : l.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(l, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Event handler failed: " + m, e);
                    }
                }
            }
        }
    }

    String permissionDefault(String node) {
        for (JavaPlugin p : plugins) {
            String d = p.getDescription().getPermissionDefault(node);
            if (d != null) return d;
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PaperMessenger getMessenger() {
        return messenger;
    }

    @Override
    public Collection<PaperPlayer> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return message -> System.out.println(ChatColor.stripColor(message));
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }
}
