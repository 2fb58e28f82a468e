/*
 * Keeps the live client config in an atomic reference and reads and writes it as JSON in the
 * Fabric config directory. The muted-player list lives inside it, and each mute change is saved at
 * once.
 */
package com.bravavia.cameracircles.fabric.client;

import com.bravavia.cameracircles.common.config.ClientConfigSchema;
import com.bravavia.cameracircles.common.config.ConfigIO;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.loader.api.FabricLoader;

/** Client config — owns the live {@link ClientConfigSchema} instance. */
public final class ClientConfig {

    /**
     * Seeded with defaults so get() never returns null, even before load() runs.
     */
    private static final AtomicReference<ClientConfigSchema> CURRENT =
            new AtomicReference<>(ClientConfigSchema.defaults());

    private ClientConfig() {}

    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("cameracircles-client.json");
    }

    public static ClientConfigSchema get() { return CURRENT.get(); }

    public static void load() {
        CURRENT.set(ConfigIO.loadOrCreate(file(), ClientConfigSchema.class, ClientConfigSchema::defaults));
    }

    public static void save() {
        ConfigIO.save(file(), CURRENT.get());
    }

    public static boolean isMuted(UUID player) {
        return CURRENT.get().mutedPlayers.contains(player.toString());
    }

    /**
     * Edits the current instance's list in place; the contains check keeps a UUID from being
     * listed twice, and removing an absent one changes nothing.
     */
    public static void setMuted(UUID player, boolean muted) {
        ClientConfigSchema cfg = CURRENT.get();
        String key = player.toString();
        if (muted) {
            if (!cfg.mutedPlayers.contains(key)) cfg.mutedPlayers.add(key);
        } else {
            cfg.mutedPlayers.remove(key);
        }
        save();
    }
}
