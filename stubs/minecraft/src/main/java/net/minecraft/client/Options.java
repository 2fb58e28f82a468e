// Stand-in for Minecraft's Options: camera type and key bindings, saved to options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Options {
    /** The key mappings registered with the game; these are saved. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Path file;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options(Path file) { this.file = file; }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }

    /** Writes a {@code key_<name>:<key name>} line per key mapping. */
    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping km : keyMappings) lines.add("key_" + km.getName() + ":" + km.saveString());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save options", e);
        }
    }

    /** Reads the key bindings back (if the file exists), then rebuilds the key lookup. */
    public void load() throws IOException {
        if (!Files.exists(file)) return;
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            int colon = line.indexOf(':');
            if (colon > 0) values.put(line.substring(0, colon), line.substring(colon + 1));
        }
        for (KeyMapping km : keyMappings) {
            String key = values.get("key_" + km.getName());
            if (key != null) km.setKey(InputConstants.getKey(key));
        }
        KeyMapping.resetMapping();
    }
}
