// Stand-in for Minecraft's Language: the en_us translations of every assets/*/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Language {
    private static final Language INSTANCE = new Language();
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    private final Map<String, String> table = new ConcurrentHashMap<>();

    private Language() {}

    public static Language getInstance() { return INSTANCE; }

    /** The translation, or the key itself when no language file has it. */
    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    /** Host side: reads every {@code assets/<namespace>/lang/en_us.json} under each classpath root. */
    public void load(ClassLoader loader) throws IOException {
        for (URL root : Collections.list(loader.getResources("assets"))) {
            if (root.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (var entry : Collections.list(jar.entries())) {
                    if (LANG_FILE.matcher(entry.getName()).matches()) read(jar.getInputStream(entry));
                }
            } else {
                try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                    for (Path ns : namespaces.toList()) {
                        Path file = ns.resolve("lang/en_us.json");
                        if (Files.isRegularFile(file)) read(Files.newInputStream(file));
                    }
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    private void read(InputStream in) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Values are stored as written, while Minecraft's loader rewrites unsupported %d and
            // %f format codes to %s.
            JsonParser.parseReader(r).getAsJsonObject().entrySet()
                    .forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
