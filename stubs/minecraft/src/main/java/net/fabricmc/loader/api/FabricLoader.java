// Stand-in for Fabric Loader's FabricLoader: the game and config directories.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".").toAbsolutePath().normalize();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** Set by the stand-in host before the mods are initialised. */
    public void setGameDir(Path dir) { this.gameDir = dir.toAbsolutePath().normalize(); }
}
