package com.bravavia.cameracircles.paper;

import com.bravavia.cameracircles.common.config.ConfigIO;
import com.bravavia.cameracircles.common.config.ServerConfigSchema;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.plugin.Plugin;

/**
 * Loads and holds the runtime {@link ServerConfigSchema} for the Paper plugin. The file lives at
 * {@code server.json} in the plugin's data folder; loaded values are clamped to protocol limits.
 */
public final class PaperConfig {

    private final Plugin plugin;
    /**
     * Seeded with defaults so get() never returns null, even before load() runs.
     */
    private final AtomicReference<ServerConfigSchema> current = new AtomicReference<>(ServerConfigSchema.defaults());

    public PaperConfig(Plugin plugin) {
        this.plugin = plugin;
    }

    public Path file() {
        return plugin.getDataFolder().toPath().resolve("server.json");
    }

    public ServerConfigSchema get() {
        return current.get();
    }

    public void load() {
        ServerConfigSchema loaded = ConfigIO.loadOrCreate(file(), ServerConfigSchema.class,
                ServerConfigSchema::defaults);
        // The clamped snapshot replaces the old one in a single set. Callers should read get()
        // once per operation to see consistent values.
        current.set(loaded.clampToProtocolLimits());
    }

    public void save() {
        ConfigIO.save(file(), current.get());
    }
}
