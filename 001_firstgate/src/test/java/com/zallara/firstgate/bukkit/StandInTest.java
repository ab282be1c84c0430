/*
 * Base class for tests that run the plugin inside a BukkitStandIn server, each test in its own
 * temporary folder. start writes config.yml and web.yml under plugins/FirstGate and then boots,
 * restart stops the server and boots it again on the same folder, and run feeds console lines and
 * joins their output. has and lacks check that output text, and stopServer stops whatever server a
 * test left running.
 */
package com.zallara.firstgate.bukkit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.bukkit.BukkitStandIn;

/** Runs the plugin from the test classpath in the stand-in server, in a fresh server folder per test. */
abstract class StandInTest {
    /**
     * JUnit gives every test a fresh empty folder, so files written by one test never reach the
     * next.
     */
    @TempDir
    Path dir;
    /**
     * Set by boot and replaced on each restart; stays null when a test fails before booting.
     */
    BukkitStandIn server;
    /**
     * The port last chosen by start, kept so tests can build panel URLs.
     */
    int webPort;

    Path data() {
        return dir.resolve("plugins/FirstGate");
    }

    /** config.yml gets config-version 6 plus the given YAML (none when null); web.yml binds 127.0.0.1 on a free port. */
    String start(String config, boolean web) throws IOException {
        // The folder is created even when config is null, because web.yml is always written into
        // it.
        Files.createDirectories(data());
        if (config != null) {
            Files.writeString(data().resolve("config.yml"), "config-version: 6\n" + config);
        }
        // Binding port 0 makes the OS pick a free port; the socket closes at once so the plugin's
        // web server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            webPort = socket.getLocalPort();
        }
        Files.writeString(data().resolve("web.yml"), "web:\n  enabled: " + web + "\n  host: 127.0.0.1\n  port: " + webPort + "\n");
        return boot();
    }

    String start(String config) throws IOException {
        return start(config, false);
    }

    /** Starts the server on the existing folder; returns what enabling printed. */
    String boot() {
        // The test class's own loader is passed, so the plugin is loaded from the test classpath.
        server = BukkitStandIn.start(dir, getClass().getClassLoader());
        return server.run("");
    }

    String restart() {
        server.stop();
        return boot();
    }

    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // A newline after each command's output keeps the results of consecutive lines apart
            // in the joined text.
            out.append(server.run(line)).append('\n');
        }
        return out.toString();
    }

    FirstGateBukkitPlugin plugin() {
        return (FirstGateBukkitPlugin) server.plugin();
    }

    static UUID uuid(String name) {
        // A type-3 (MD5) UUID of "OfflinePlayer:" plus the name, so a test can predict a player's
        // id from the name alone.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void has(String out, String... expected) {
        for (String text : expected) {
            assertTrue(out.contains(text), () -> "missing \"" + text + "\" in:\n" + out);
        }
    }

    static void lacks(String out, String... unexpected) {
        for (String text : unexpected) {
            assertFalse(out.contains(text), () -> "unexpected \"" + text + "\" in:\n" + out);
        }
    }

    @AfterEach
    void stopServer() {
        // Only a server that was actually started is stopped.
        if (server != null) {
            server.stop();
        }
    }
}
