/*
 * Prepares the data folder config/firstgate under the working directory when the platform starts.
 * It creates the folders, seeds config.yml and web.yml from classpath resources, starts an empty
 * players.yml, fills in a blank web login token, sets up the SQLite tables and appends one line to
 * the system log. The bootstrap method runs these steps in a fixed order, and they share only the
 * folder path. An IOException in any file step skips every later step and is reported on stderr,
 * while SQLite failures are caught inside their own step.
 */
package com.zallara.firstgate.core.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

public final class FirstGateModBootstrap {
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * One shared generator is used for web login tokens, so each call does not have to seed a new
     * instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private FirstGateModBootstrap() {
    }

    /**
     * The platformName value is used only in the error message and the log line, not in the folder
     * path.
     */
    public static Path bootstrap(String platformName) {
        Path dataFolder = Path.of(System.getProperty("user.dir"), "config", "firstgate");
        try {
            Files.createDirectories(dataFolder);
            Files.createDirectories(dataFolder.resolve("logs"));
            Files.createDirectories(dataFolder.resolve("backups"));
            // web.yml must be copied before ensureWebToken runs, because that method returns early
            // when the file is absent.
            copyResourceIfMissing("config.yml", dataFolder.resolve("config.yml"));
            copyResourceIfMissing("web.yml", dataFolder.resolve("web.yml"));
            createPlayersIfMissing(dataFolder.resolve("players.yml"));
            ensureWebToken(dataFolder.resolve("web.yml"));
            // SQLite errors are handled inside this call, so they do not stop the log line that
            // follows.
            ensureSqliteDatabase(dataFolder);
            appendSystemLog(dataFolder, platformName, "bootstrap", "config/firstgate", "success");
        } catch (IOException exception) {
            System.err.println("[FirstGate] Could not prepare " + platformName + " data folder: " + exception.getMessage());
        }
        // The path is returned even after a failure, so callers may get a folder that is partly
        // set up.
        return dataFolder;
    }

    /**
     * Existing files are never overwritten, which keeps user edits. When the resource is missing
     * an empty file is written, and later runs then keep that empty file.
     */
    private static void copyResourceIfMissing(String resourcePath, Path target) throws IOException {
        if (Files.exists(target)) {
            return;
        }
        try (InputStream stream = FirstGateModBootstrap.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (stream == null) {
                Files.writeString(target, "", StandardCharsets.UTF_8);
                return;
            }
            Files.copy(stream, target);
        }
    }

    private static void createPlayersIfMissing(Path playersFile) throws IOException {
        if (Files.notExists(playersFile)) {
            Files.writeString(playersFile, "players:\n", StandardCharsets.UTF_8);
        }
    }

    /**
     * Acts only when the file holds the exact text token: "" and then replaces every occurrence.
     * The timestamp changes only if the line token-generated-at: 0 is present.
     */
    private static void ensureWebToken(Path webFile) throws IOException {
        if (Files.notExists(webFile)) {
            return;
        }
        String raw = Files.readString(webFile, StandardCharsets.UTF_8);
        if (!raw.contains("token: \"\"")) {
            return;
        }
        String token = generateToken();
        String updated = raw
                .replace("token: \"\"", "token: \"" + token + "\"")
                .replace("token-generated-at: 0", "token-generated-at: " + System.currentTimeMillis());
        Files.writeString(webFile, updated, StandardCharsets.UTF_8);
        System.out.println("[FirstGate] A web login token was generated and stored in " + webFile.toAbsolutePath() + ". Change it in the web Settings page or reset it from the platform command.");
    }

    private static void ensureSqliteDatabase(Path dataFolder) {
        Path database = dataFolder.resolve("firstgate.db");
        try {
            // Loading the driver class first means a missing SQLite driver raises
            // ClassNotFoundException, which is reported below, and the database step is skipped.
            Class.forName("org.sqlite.JDBC");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.toAbsolutePath());
                 Statement statement = connection.createStatement()) {
                // WAL journal mode lets readers keep working while another connection writes.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS fg_players (
                          uuid TEXT PRIMARY KEY,
                          name TEXT NOT NULL,
                          first_join BIGINT NOT NULL,
                          last_seen BIGINT NOT NULL,
                          first_platform TEXT,
                          completed BOOLEAN NOT NULL DEFAULT false,
                          rules_accepted BOOLEAN NOT NULL DEFAULT false,
                          starter_kit_received BOOLEAN NOT NULL DEFAULT false,
                          protected_until BIGINT NOT NULL DEFAULT 0,
                          completed_at BIGINT NOT NULL DEFAULT 0,
                          reset_count INTEGER NOT NULL DEFAULT 0,
                          created_at BIGINT NOT NULL,
                          updated_at BIGINT NOT NULL
                        )
                        """);
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS fg_admin_actions (
                          id INTEGER PRIMARY KEY AUTOINCREMENT,
                          timestamp BIGINT NOT NULL,
                          source TEXT NOT NULL,
                          actor TEXT NOT NULL,
                          action TEXT NOT NULL,
                          target TEXT NOT NULL,
                          result TEXT NOT NULL,
                          created_at BIGINT NOT NULL
                        )
                        """);
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS fg_schema_version (
                          id TEXT PRIMARY KEY,
                          version INTEGER NOT NULL,
                          updated_at BIGINT NOT NULL
                        )
                        """);
                // INSERT OR REPLACE writes version 2 under the id main on every start, so the row
                // is overwritten each time and its updated_at is refreshed.
                try (PreparedStatement schema = connection.prepareStatement("INSERT OR REPLACE INTO fg_schema_version (id, version, updated_at) VALUES (?, ?, ?)")) {
                    schema.setString(1, "main");
                    schema.setInt(2, 2);
                    schema.setLong(3, System.currentTimeMillis());
                    schema.executeUpdate();
                }
            }
        } catch (ClassNotFoundException | SQLException exception) {
            System.err.println("[FirstGate] SQLite bootstrap skipped: " + exception.getMessage());
        }
    }

    /**
     * 32 random bytes are 256 bits, which encode to 43 URL-safe Base64 characters once the padding
     * is dropped.
     */
    private static String generateToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * CREATE with APPEND makes the log file on first use and adds to it afterwards, but it needs
     * the logs directory that bootstrap creates. A line looks like [yyyy-MM-dd HH:mm:ss] [SYSTEM]
     * [platform] bootstrap config/firstgate success.
     */
    private static void appendSystemLog(Path dataFolder, String platformName, String action, String target, String result)
            throws IOException {
        String line = "[" + LOG_TIME.format(LocalDateTime.now()) + "] [SYSTEM] [" + platformName + "] " + action + " " + target + " " + result + System.lineSeparator();
        Files.writeString(dataFolder.resolve("logs").resolve("admin-actions.log"), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
