// Stand-in for Fabric Loader's mod discovery: reads fabric.mod.json and runs the entrypoints.
package standin.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricMods {
    private FabricMods() {}

    /** Each kind of entrypoint runs once per game, even with a server and a client in one loader. */
    private static boolean mainDone, clientDone;

    /**
     * Finds every fabric.mod.json the loader sees and runs all mods' {@code main} entrypoints,
     * then, on a client, all their {@code client} ones. Returns "id version" per mod.
     */
    public static List<String> initialise(ClassLoader loader, boolean client) throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(r).getAsJsonObject());
            }
        }
        List<String> names = new ArrayList<>();
        for (JsonObject mod : mods) {
            names.add(mod.get("id").getAsString() + " " + mod.get("version").getAsString());
        }
        System.out.println("[fabric-loader] Loading " + mods.size() + " mod(s): " + String.join(", ", names));
        for (JsonObject mod : mainDone ? List.<JsonObject>of() : mods) {
            for (Object e : entrypoints(loader, mod, "main")) ((ModInitializer) e).onInitialize();
        }
        mainDone = true;
        if (client && !clientDone) {
            clientDone = true;
            for (JsonObject mod : mods) {
                for (Object e : entrypoints(loader, mod, "client")) ((ClientModInitializer) e).onInitializeClient();
            }
        }
        return names;
    }

    /** Instances of the classes listed under entrypoints.<kind>, as strings or {"value": ...}. */
    private static List<Object> entrypoints(ClassLoader loader, JsonObject mod, String kind) {
        List<Object> out = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(kind)) return out;
        for (JsonElement e : all.getAsJsonArray(kind)) {
            String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
            try {
                out.add(Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create " + kind + " entrypoint " + name, ex);
            }
        }
        return out;
    }
}
