/*
 * Holds the proxy's current server settings, read from server.json in the data directory and
 * clamped to protocol limits on load.
 */
package com.bravavia.cameracircles.velocity;

import com.bravavia.cameracircles.common.config.ConfigIO;
import com.bravavia.cameracircles.common.config.ServerConfigSchema;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads and holds the proxy's {@link ServerConfigSchema} from {@code server.json}
 * in the plugin data directory.
 */
public final class VelocityConfig {
    private final Path dataDir;
    /**
     * It starts at defaults, so get() before load() still returns a usable schema, and the atomic
     * reference lets handlers on other threads see each swap whole.
     */
    private final AtomicReference<ServerConfigSchema> current = new AtomicReference<>(ServerConfigSchema.defaults());

    public VelocityConfig(Path dataDir) {
        this.dataDir = dataDir;
    }

    public Path file() {
        return dataDir.resolve("server.json");
    }

    public ServerConfigSchema get() {
        return current.get();
    }

    public void load() {
        ServerConfigSchema loaded = ConfigIO.loadOrCreate(file(), ServerConfigSchema.class, ServerConfigSchema::defaults);
        current.set(loaded.clampToProtocolLimits());
    }

    public void save() {
        ConfigIO.save(file(), current.get());
    }
}
