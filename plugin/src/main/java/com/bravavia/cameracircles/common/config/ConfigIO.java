/*
 * Reads and writes settings objects as pretty-printed JSON through one shared Gson instance.
 * loadOrCreate returns the parsed file when it exists and parses. Otherwise it builds defaults and
 * writes them through save, so the file exists afterwards. save creates missing parent directories
 * and turns I/O failures into unchecked exceptions.
 */
package com.bravavia.cameracircles.common.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/** Tiny JSON config I/O. Pretty-printed. */
public final class ConfigIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigIO() {}

    public static <T> T loadOrCreate(Path file, Class<T> type, Supplier<T> defaults) {
        try {
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                T loaded = GSON.fromJson(json, type);
                // A null parse result, as Gson gives for empty content, falls back to defaults
                // without rewriting the file.
                return loaded != null ? loaded : defaults.get();
            }
        } catch (IOException | RuntimeException ignored) {
            // If corrupt, fall through to defaults and overwrite; keep a copy for debugging.
            try {
                // The rename to name plus ".broken" keeps the bad content. If it fails, for
                // example because a ".broken" file already exists, the save below overwrites the
                // file.
                Files.move(file, file.resolveSibling(file.getFileName() + ".broken"));
            } catch (IOException ignored2) { /* giving up; overwrite */ }
        }
        // Reached when the file is absent or after a failed read. An exception from save
        // propagates to the caller.
        T fresh = defaults.get();
        save(file, fresh);
        return fresh;
    }

    public static void save(Path file, Object value) {
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(file, GSON.toJson(value), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed writing " + file, e);
        }
    }
}
