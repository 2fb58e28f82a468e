/*
 * Checks ConfigIO.loadOrCreate against one file in three states (missing, corrupt, then
 * hand-edited with only some keys), and checks that ServerConfigSchema.clampToProtocolLimits pulls
 * out-of-range limits to the bounds asserted here.
 */
package com.bravavia.cameracircles.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravavia.cameracircles.common.config.ClientConfigSchema;
import com.bravavia.cameracircles.common.config.ConfigIO;
import com.bravavia.cameracircles.common.config.ServerConfigSchema;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFilesTest {
    @TempDir
    Path dir;

    @Test
    void missingFileIsCreatedWithDefaultsAndCorruptOneKeptAsBroken() throws Exception {
        // The sub directory does not exist yet under the temp dir, so this first call also relies
        // on save creating parent directories before writing the defaults.
        Path file = dir.resolve("sub/client.json");
        ClientConfigSchema created = ConfigIO.loadOrCreate(file, ClientConfigSchema.class, ClientConfigSchema::defaults);
        assertEquals(320, created.captureWidth);
        assertTrue(Files.readString(file).contains("\"captureWidth\": 320"));

        // Gson fails on this text, so loadOrCreate renames the file to client.json.broken and
        // writes fresh defaults where it was; the assertion below reads the renamed copy back byte
        // for byte.
        Files.writeString(file, "{ not json");
        ClientConfigSchema fresh = ConfigIO.loadOrCreate(file, ClientConfigSchema.class, ClientConfigSchema::defaults);
        assertEquals(60, fresh.jpegQuality);
        assertEquals("{ not json", Files.readString(dir.resolve("sub/client.json.broken")));

        // The enum is given by its constant name as a JSON string, which Gson maps to
        // BroadcastAutoStart.ALWAYS.
        Files.writeString(file, "{\"targetFps\": 25, \"autoStart\": \"ALWAYS\"}");
        ClientConfigSchema edited = ConfigIO.loadOrCreate(file, ClientConfigSchema.class, ClientConfigSchema::defaults);
        assertEquals(25, edited.targetFps);
        assertEquals(ClientConfigSchema.BroadcastAutoStart.ALWAYS, edited.autoStart);
        assertEquals(240, edited.captureHeight, "keys missing from the file keep their defaults");
    }

    @Test
    void serverLimitsAreClampedToTheProtocol() {
        // Each limit is pushed past one side of its range: the zero and negative values rise to
        // the floors asserted below (16, 32, 0), while 5000 and 60 fall to the ceilings 480 and
        // 30.
        ServerConfigSchema s = new ServerConfigSchema();
        s.maxWidth = 0;
        s.maxHeight = 5000;
        s.maxFps = 60;
        s.maxBitrateKbps = 1;
        s.maxConcurrentStreams = -3;
        s.maxViewerDistance = -1;
        s.clampToProtocolLimits();
        assertEquals(16, s.maxWidth);
        assertEquals(480, s.maxHeight);
        assertEquals(30, s.maxFps);
        assertEquals(32, s.maxBitrateKbps);
        assertEquals(0, s.maxConcurrentStreams);
        assertEquals(0, s.maxViewerDistance);
    }
}
