/*
 * Writes a colored banner to the server console on enable, showing the version and config path.
 * When the server looks like it sits behind a proxy, it adds a note recommending a proxy-side
 * install. Detection checks, in order, the proxies section of config/paper-global.yml, a
 * bungeecord: true entry in spigot.yml, and offline mode, and it reports the first one that hits.
 * Files are read as plain text with regex and substring searches, and a missing or unreadable file
 * counts as no hint.
 */
package com.bravavia.cameracircles.paper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Prints a one-shot startup banner: confirms the plugin is loaded and tells the operator that on
 * a networked Velocity / BungeeCord setup the proxy-side install is the cleaner path. Only reads
 * server config files.
 */
public final class StartupBanner {

    private StartupBanner() {
    }

    public static void print(Plugin plugin) {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        String version = plugin.getDescription().getVersion();
        String border = ChatColor.DARK_AQUA.toString();
        // The leading empty string forces string concatenation, so the two color codes join as
        // text.
        String title = "" + ChatColor.AQUA + ChatColor.BOLD;
        String ok = "" + ChatColor.GREEN + ChatColor.BOLD;
        String note = ChatColor.GOLD.toString();
        String dim = ChatColor.GRAY.toString();
        String reset = ChatColor.RESET.toString();

        String rule = border + "============================================================" + reset;

        console.sendMessage(rule);
        console.sendMessage(title + "   Camera Circles  v" + version + "  ·  protocol v1" + reset);
        console.sendMessage(rule);
        console.sendMessage(ok + "  [OK] Plugin enabled — local config in effect" + reset);
        console.sendMessage(dim + "       Config: plugins/" + plugin.getName() + "/server.json" + reset);

        ProxyHint hint = detectProxyHint();
        // NONE is the only hint that leaves out the proxy note.
        if (hint != ProxyHint.NONE) {
            console.sendMessage(note + "  [i]  Proxy detected: " + hint.label + reset);
            console.sendMessage(note + "       Install Camera Circles on the proxy and it will work" + reset);
            console.sendMessage(note + "       across the whole network. Once installed there, you" + reset);
            console.sendMessage(note + "       can remove this server's copy." + reset);
        }

        console.sendMessage(rule);
    }

    private enum ProxyHint {
        NONE(""),
        VELOCITY("Velocity (paper-global.yml)"),
        BUNGEECORD("BungeeCord (paper-global.yml / spigot.yml)"),
        /**
         * Offline mode gets the same proxy note even when neither proxy setting was found.
         */
        OFFLINE_HINT("offline-mode = false");

        final String label;

        ProxyHint(String label) {
            this.label = label;
        }
    }

    /**
     * Reads only what hints the server is fronted by a proxy: the proxies section of
     * paper-global.yml, the bungeecord flag in spigot.yml, and offline mode.
     */
    private static ProxyHint detectProxyHint() {
        // Velocity / BungeeCord: paper-global.yml, proxies section
        ProxyHint paperGlobal = scanPaperGlobal();
        if (paperGlobal != ProxyHint.NONE) return paperGlobal;

        // These paths resolve against the process working directory.
        Path spigotYml = Paths.get("spigot.yml");
        // (?s) lets .* span newlines, so matches() succeeds wherever the key appears in the file.
        // \b keeps the match from landing inside a longer key.
        if (readsTrue(spigotYml, Pattern.compile("(?s).*\\bbungeecord:\\s*true.*"))) {
            return ProxyHint.BUNGEECORD;
        }

        // Offline mode is checked last, so an explicit proxy setting takes priority.
        if (!Bukkit.getOnlineMode()) {
            return ProxyHint.OFFLINE_HINT;
        }

        return ProxyHint.NONE;
    }

    /**
     * Because of (?s) and matches(), this succeeds if "enabled: true" appears anywhere in the
     * window it is given.
     */
    private static final Pattern ENABLED_TRUE = Pattern.compile("(?s).*?enabled:\\s*true.*");

    private static ProxyHint scanPaperGlobal() {
        Path p = Paths.get("config", "paper-global.yml");
        if (!Files.isRegularFile(p)) return ProxyHint.NONE;
        String content;
        try {
            content = Files.readString(p);
        } catch (IOException e) {
            return ProxyHint.NONE;
        }
        // Find "proxies" section. Anchor on `velocity:` / `bungee-cord:` keys under it, then
        // verify the next ~300 chars contain an `enabled: true`. Cheap heuristic without a
        // real YAML library.
        int proxiesIdx = content.indexOf("proxies:");
        if (proxiesIdx < 0) return ProxyHint.NONE;
        // Searching only the text after the first "proxies:" keeps same-named keys earlier in the
        // file from being picked up.
        String proxiesBlock = content.substring(proxiesIdx);

        int veloIdx = proxiesBlock.indexOf("velocity:");
        if (veloIdx >= 0) {
            String veloBlock = sectionAfter(proxiesBlock, veloIdx);
            // Velocity is tested before BungeeCord, so if both windows match, Velocity is
            // reported.
            if (ENABLED_TRUE.matcher(veloBlock).matches()) return ProxyHint.VELOCITY;
        }
        int bungeeIdx = proxiesBlock.indexOf("bungee-cord:");
        if (bungeeIdx >= 0) {
            String bungeeBlock = sectionAfter(proxiesBlock, bungeeIdx);
            if (ENABLED_TRUE.matcher(bungeeBlock).matches()) return ProxyHint.BUNGEECORD;
        }
        return ProxyHint.NONE;
    }

    private static String sectionAfter(String src, int keyIdx) {
        // The window is cut off at the end of the text. A key at index 10 in a 200-character block
        // yields characters 10 to 199.
        return src.substring(keyIdx, Math.min(keyIdx + 300, src.length()));
    }

    private static boolean readsTrue(Path file, Pattern pattern) {
        if (!Files.isRegularFile(file)) return false;
        try {
            return pattern.matcher(Files.readString(file)).matches();
        } catch (IOException e) {
            return false;
        }
    }
}
