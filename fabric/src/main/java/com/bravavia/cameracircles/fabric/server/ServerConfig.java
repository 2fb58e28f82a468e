/*
 * Holds the server's stream limits in an atomic reference that starts at defaults. load reads or
 * creates the JSON file in the config directory, clamps it to protocol limits and then publishes
 * it; get returns the current snapshot.
 */
package com.bravavia.cameracircles.fabric.server;

import com.bravavia.cameracircles.common.config.ConfigIO;
import com.bravavia.cameracircles.common.config.ServerConfigSchema;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.loader.api.FabricLoader;

public final class ServerConfig {
    private static final AtomicReference<ServerConfigSchema> CURRENT =
            new AtomicReference<>(ServerConfigSchema.defaults());

    private ServerConfig() {}

    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("cameracircles-server.json");
    }

    public static ServerConfigSchema get() { return CURRENT.get(); }

    public static void load() {
        ServerConfigSchema loaded = ConfigIO.loadOrCreate(file(), ServerConfigSchema.class, ServerConfigSchema::defaults);
        // Only the clamped copy is published, so readers of get never see out-of-range values.
        CURRENT.set(loaded.clampToProtocolLimits());
    }

    public static void save() {
        // Writes the in-memory settings, not the file as last read.
        ConfigIO.save(file(), CURRENT.get());
    }
}
