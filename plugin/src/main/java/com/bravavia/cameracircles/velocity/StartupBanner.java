/*
 * Writes a fixed multi-line startup banner to the given logger, coloured with ANSI escape codes,
 * showing the plugin and protocol versions and the config file path.
 */
package com.bravavia.cameracircles.velocity;

import com.bravavia.cameracircles.common.Protocol;

import java.nio.file.Path;

import org.slf4j.Logger;

public final class StartupBanner {

    private StartupBanner() {}

    /**
     * These are ANSI SGR control sequences: 0 resets, 1 sets bold, and 36 and 32 select cyan and
     * green foreground.
     */
    private static final String ESC = "\u001B[";
    private static final String RESET = ESC + "0m";
    private static final String BOLD = ESC + "1m";
    private static final String CYAN = ESC + "36m";
    private static final String GREEN = ESC + "32m";

    public static void print(Logger logger, String version, Path dataDir) {
        String rule = CYAN + "============================================================" + RESET;
        logger.info(rule);
        // The colour codes are passed in as arguments, so the first and last placeholders wrap the
        // text in colour and then reset it.
        logger.info("{}   Camera Circles  v{}  \u00b7  protocol v{}{}",
                CYAN + BOLD, version, Protocol.VERSION, RESET);
        logger.info(rule);
        logger.info("{}  [OK] Velocity transport enabled{}", GREEN + BOLD, RESET);
        logger.info("       Config: {}/server.json", dataDir);
        logger.info("       Backends running Camera Circles will be superseded by");
        logger.info("       this proxy plugin (their channels stop being forwarded).");
        logger.info(rule);
    }
}
