// Stand-in for the Velocity proxy: loads a plugin from velocity-plugin.json, runs players and events.
package standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The proxy's root directory is the process working directory: plugins get {@code plugins/<id>/}. */
public final class VelocityProxy implements ProxyServer {
    private final Map<String, ChannelIdentifier> channels = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final ChannelRegistrar registrar = new ChannelRegistrar() {
        @Override
        public void register(ChannelIdentifier... ids) {
            for (ChannelIdentifier id : ids) channels.put(id.getId(), id);
        }

        @Override
        public void unregister(ChannelIdentifier... ids) {
            for (ChannelIdentifier id : ids) channels.remove(id.getId());
        }
    };

    public VelocityProxy() {
        // slf4j-simple prints to stdout, as every host here does (unless already set).
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
    }

    /** Reads velocity-plugin.json from the loader and builds its main class with Guice. */
    public Object load(ClassLoader loader) throws Exception {
        JsonObject d;
        try (InputStream in = Objects.requireNonNull(loader.getResourceAsStream("velocity-plugin.json"), "velocity-plugin.json")) {
            d = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = d.get("id").getAsString();
        Class<?> main = Class.forName(d.get("main").getAsString(), true, loader);
        Object plugin = Guice.createInjector(b -> {
            b.bind(ProxyServer.class).toInstance(this);
            b.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            b.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Path.of("plugins", id));
        }).getInstance(main);
        listeners.add(plugin);
        System.out.println("[proxy] Loaded plugin " + id + " " + d.get("version").getAsString());
        return plugin;
    }

    public void start() {
        fire(new ProxyInitializeEvent());
    }

    public void stop() {
        fire(new ProxyShutdownEvent());
    }

    /** A player logs in through the proxy, connected to the named backend. */
    public VelocityPlayer connect(String name, UUID id, String backend,
            BiConsumer<String, byte[]> client, BiConsumer<String, byte[]> server) {
        VelocityPlayer p = new VelocityPlayer(this, name, id, client, server);
        players.add(p);
        System.out.println("[proxy] " + name + " connected to " + backend);
        return p;
    }

    void disconnect(VelocityPlayer p) {
        if (!players.contains(p)) return;
        fire(new DisconnectEvent(p));
        players.remove(p);
        System.out.println("[proxy] " + p.getUsername() + " disconnected");
    }

    /** True when the message goes on: its channel is not registered, or its event stayed forwarded. */
    boolean passes(ChannelMessageSource source, String channel, byte[] data) {
        ChannelIdentifier id = channels.get(channel);
        return id == null || fire(new PluginMessageEvent(source, id, data)).getResult().isAllowed();
    }

    /** Calls every public {@code @Subscribe} method of the plugins whose parameter takes the event. */
    public <E> E fire(E event) {
        // Handlers here run one after another on the caller's thread, and the event is returned
        // only once they finish; an exception thrown by a handler stops the loop and reaches the
        // caller as an IllegalStateException. Real Velocity's event manager fires events
        // asynchronously and logs handler exceptions instead of passing them back to the caller.
        for (Object l : listeners) {
            for (Method m : l.getClass().getMethods()) {
                if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(l, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Event handler failed: " + m, e);
                    }
                }
            }
        }
        return event;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return registrar;
    }
}
