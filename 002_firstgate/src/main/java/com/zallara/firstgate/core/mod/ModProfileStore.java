/*
 * Keeps an in-memory cache of player profiles keyed by UUID, backed by an SQLite file or a
 * MariaDB/MySQL server chosen from config. initialize() must run first: it fixes the backend,
 * loads the JDBC driver, creates the tables, records the schema version and fills the cache from
 * fg_players. Callers read and change profiles through the cache, and the changes reach the
 * database only when saveAll or saveProfiles upserts them in one transaction. Every database call
 * opens its own connection through openConnection, and the backend field decides both the JDBC URL
 * and the SQL dialect.
 */
package com.zallara.firstgate.core.mod;

import com.zallara.firstgate.core.model.PlayerProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class ModProfileStore implements AutoCloseable {
    /**
     * Target version written to fg_schema_version; a stored version below it counts as needing
     * migration.
     */
    private static final int SCHEMA_VERSION = 2;
    /**
     * Second-level timestamp used in backup file names, so two backups taken within the same
     * second share a name.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

    private final String platformName;
    private final ModConfig config;
    /**
     * Insertion-ordered, so name lookups in find and saves in saveAll walk profiles in
     * load-then-creation order.
     */
    private final Map<UUID, PlayerProfile> profiles = new LinkedHashMap<>();
    /**
     * Holds "sqlite" or "mysql" once initialize has run; "mariadb" is folded into "mysql" by
     * normalize.
     */
    private String backend = "sqlite";
    /**
     * Zero until initialize runs, then the stored version or SCHEMA_VERSION after a migration.
     */
    private int schemaVersion;
    /**
     * Millisecond epoch taken from the schema row's updated_at, or the current time when a
     * migration runs.
     */
    private long lastMigrationAt;

    public ModProfileStore(String platformName, ModConfig config) {
        this.platformName = platformName;
        this.config = config;
    }

    public void initialize() throws SQLException {
        // The backend is settled first because loadDriver, openConnection and execute all branch
        // on it; an unknown value such as "postgres" falls back to sqlite.
        backend = normalize(config.configString("storage.type", "sqlite"));
        if (!backend.equals("sqlite") && !backend.equals("mysql") && !backend.equals("mariadb")) {
            backend = "sqlite";
        }
        // Loading the driver class before the first getConnection surfaces a missing driver as a
        // clear SQLException.
        loadDriver();
        if (backend.equals("sqlite")) {
            // The SQLite driver creates the database file but not its folders, so the parent
            // directory is made first.
            Path sqlite = sqliteFile();
            try {
                Files.createDirectories(sqlite.getParent());
            } catch (IOException exception) {
                throw new SQLException("Could not create SQLite folder.", exception);
            }
        }
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            if (backend.equals("sqlite")) {
                // WAL mode lets readers run while a write is in progress, and busy_timeout makes
                // this connection wait up to 5000 ms on a lock instead of failing at once.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA busy_timeout=5000");
            }
            // Tables must exist before migrate reads fg_schema_version and before loadProfiles
            // selects from fg_players.
            createSchema(statement);
            // The row is stamped with SCHEMA_VERSION and the current time only when a migration
            // ran, so updated_at keeps the last migration and a newer version is left as it is.
            if (migrate(connection)) writeSchemaVersion(connection);
        }
        // The cache is replaced rather than merged, so unsaved in-memory profiles are dropped on a
        // second initialize.
        profiles.clear();
        profiles.putAll(loadProfiles());
    }

    /**
     * Returns the live cache, not a copy; changes made through it are what saveAll later writes.
     */
    public Map<UUID, PlayerProfile> profiles() {
        return profiles;
    }

    /**
     * A new profile exists only in memory until a save; for an existing profile the given name is
     * not applied.
     */
    public PlayerProfile getOrCreate(UUID uuid, String name) {
        PlayerProfile existing = profiles.get(uuid);
        if (existing != null) {
            return existing;
        }
        // One timestamp serves first join, last seen, created and updated, so a fresh profile has
        // all four equal.
        long now = System.currentTimeMillis();
        PlayerProfile created = new PlayerProfile(
                uuid,
                name,
                now,
                now,
                platformName,
                false,
                false,
                false,
                0L,
                0L,
                0,
                now,
                now
        );
        profiles.put(uuid, created);
        return created;
    }

    /**
     * Tries the input as a UUID first, then as a case-insensitive name; blank or null input
     * returns null.
     */
    public PlayerProfile find(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, which just
        // moves the lookup on to names.
        try {
            PlayerProfile profile = profiles.get(UUID.fromString(input));
            if (profile != null) {
                return profile;
            }
        } catch (IllegalArgumentException ignored) {
        }
        // A linear scan that returns the first match in cache order, so if two profiles share a
        // name the earlier one wins.
        for (PlayerProfile profile : profiles.values()) {
            if (profile.getLastKnownName() != null && profile.getLastKnownName().equalsIgnoreCase(input)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Reads every row into a fresh map without touching the cache; rows whose uuid text is not a
     * valid UUID are skipped.
     */
    public Map<UUID, PlayerProfile> loadProfiles() throws SQLException {
        Map<UUID, PlayerProfile> loaded = new LinkedHashMap<>();
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM fg_players");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(resultSet.getString("uuid"));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                // Under JDBC, SQL NULL reads as 0 or false from getLong, getInt and getBoolean,
                // while name and first_platform come back as null strings.
                loaded.put(uuid, new PlayerProfile(
                        uuid,
                        resultSet.getString("name"),
                        resultSet.getLong("first_join"),
                        resultSet.getLong("last_seen"),
                        resultSet.getString("first_platform"),
                        resultSet.getBoolean("completed"),
                        resultSet.getBoolean("rules_accepted"),
                        resultSet.getBoolean("starter_kit_received"),
                        resultSet.getLong("protected_until"),
                        resultSet.getLong("completed_at"),
                        resultSet.getInt("reset_count"),
                        resultSet.getLong("created_at"),
                        resultSet.getLong("updated_at")
                ));
            }
        }
        return loaded;
    }

    /**
     * Synchronized with saveProfiles on this store, so two saves never write at the same time.
     */
    public synchronized void saveAll() throws SQLException {
        saveProfiles(profiles.values());
    }

    /**
     * All given profiles are written in one transaction: either every upsert commits or a failing
     * one rolls the whole batch back and rethrows.
     */
    public synchronized void saveProfiles(Collection<PlayerProfile> values) throws SQLException {
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try {
                for (PlayerProfile profile : values) {
                    upsert(connection, profile);
                }
                connection.commit();
            } catch (SQLException exception) {
                // Any SQLException from an upsert or from commit itself undoes every row written
                // so far in this call.
                connection.rollback();
                throw exception;
            } finally {
                // Auto-commit is restored before the connection closes, whatever the outcome of
                // the batch.
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Appends an audit row and never throws; a database failure silently drops the entry. Null or
     * blank fields get defaults such as "SYSTEM" for source and "success" for result.
     */
    public void logAction(String source, String actor, String action, String target, String result) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("""
                     INSERT INTO fg_admin_actions (timestamp, source, actor, action, target, result, created_at)
                     VALUES (?, ?, ?, ?, ?, ?, ?)
                     """)) {
            long now = System.currentTimeMillis();
            statement.setLong(1, now);
            statement.setString(2, safe(source, "SYSTEM"));
            statement.setString(3, safe(actor, "server"));
            statement.setString(4, safe(action, "-"));
            statement.setString(5, safe(target, "-"));
            statement.setString(6, safe(result, "success"));
            statement.setLong(7, now);
            statement.executeUpdate();
        } catch (SQLException ignored) {
        }
    }

    public int countProfiles() throws SQLException {
        return count("fg_players");
    }

    public int countAdminActions() throws SQLException {
        return count("fg_admin_actions");
    }

    /**
     * Returns "ok" when the database answers; on SQLite it returns the first row of
     * integrity_check, which is "ok" for a sound file and a problem description otherwise.
     */
    public String healthCheck() throws SQLException {
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            if (backend.equals("sqlite")) {
                try (ResultSet resultSet = statement.executeQuery("PRAGMA integrity_check")) {
                    return resultSet.next() ? resultSet.getString(1) : "unknown";
                }
            }
            try (ResultSet resultSet = statement.executeQuery("SELECT 1")) {
                return resultSet.next() ? "ok" : "unknown";
            }
        }
    }

    /**
     * Copies the live SQLite file into a backups folder under the data folder; other backends
     * throw IOException because there is no local file to copy.
     */
    public Path backupDatabase() throws IOException {
        if (!backend.equals("sqlite")) {
            throw new IOException("Only SQLite file backups are supported from inside the mod.");
        }
        Path backups = config.dataFolder().resolve("backups");
        Files.createDirectories(backups);
        Path target = backups.resolve("database-" + BACKUP_TIME.format(LocalDateTime.now()) + ".db");
        // REPLACE_EXISTING lets a second backup within the same second overwrite the first instead
        // of failing.
        Files.copy(sqliteFile(), target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * VACUUM rewrites the SQLite file to reclaim free pages; on other backends it refuses with an
     * SQLException.
     */
    public void vacuum() throws SQLException {
        if (!backend.equals("sqlite")) {
            throw new SQLException("VACUUM is only available for SQLite.");
        }
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            statement.execute("VACUUM");
        }
    }

    public String backend() {
        return backend;
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public long lastMigrationAt() {
        return lastMigrationAt;
    }

    /**
     * For the server backend the defaults give "localhost:3306/firstgate"; the password is never
     * included.
     */
    public String location() {
        if (backend.equals("sqlite")) {
            return sqliteFile().toAbsolutePath().toString();
        }
        return config.configString("storage.mysql.host", "localhost")
                + ":" + config.configInt("storage.mysql.port", 3306)
                + "/" + config.configString("storage.mysql.database", "firstgate");
    }

    /**
     * CREATE TABLE IF NOT EXISTS makes every startup safe to repeat, but it never alters a table
     * that already exists with other columns.
     */
    private void createSchema(Statement statement) throws SQLException {
        execute(statement, """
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
        execute(statement, """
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
        execute(statement, """
                CREATE TABLE IF NOT EXISTS fg_schema_version (
                  id TEXT PRIMARY KEY,
                  version INTEGER NOT NULL,
                  updated_at BIGINT NOT NULL
                )
                """);
    }

    /**
     * MariaDB/MySQL rejects a TEXT key without a length and spells AUTOINCREMENT as
     * AUTO_INCREMENT, so those two column types are rewritten for the remote backend.
     */
    private void execute(Statement statement, String sql) throws SQLException {
        statement.execute(backend.equals("sqlite") ? sql : sql
                .replace("TEXT PRIMARY KEY", "VARCHAR(36) PRIMARY KEY")
                .replace("INTEGER PRIMARY KEY AUTOINCREMENT", "BIGINT PRIMARY KEY AUTO_INCREMENT"));
    }

    /**
     * No migration steps exist yet; an older version only records the migration time and raises
     * the cached version. Returns whether it did.
     */
    private boolean migrate(Connection connection) throws SQLException {
        // Worked case: an empty fg_schema_version table reads as version 1, which is below 2, so
        // the migration runs and writeSchemaVersion inserts the row with version 2.
        int existing = readSchemaVersion(connection);
        if (existing >= SCHEMA_VERSION) {
            schemaVersion = existing;
            return false;
        }
        lastMigrationAt = System.currentTimeMillis();
        schemaVersion = SCHEMA_VERSION;
        return true;
    }

    /**
     * Reads the single row keyed "main"; as a side effect it sets lastMigrationAt from that row's
     * updated_at.
     */
    private int readSchemaVersion(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT version, updated_at FROM fg_schema_version WHERE id = ?"
        )) {
            statement.setString(1, "main");
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    lastMigrationAt = resultSet.getLong("updated_at");
                    return resultSet.getInt("version");
                }
            }
        }
        // A missing row is treated as version 1, the layout that predates the version table.
        return 1;
    }

    private void writeSchemaVersion(Connection connection) throws SQLException {
        // Update the existing row; insert it when none was updated.
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE fg_schema_version SET version = ?, updated_at = ? WHERE id = ?"
        )) {
            update.setInt(1, SCHEMA_VERSION);
            update.setLong(2, System.currentTimeMillis());
            update.setString(3, "main");
            if (update.executeUpdate() > 0) {
                schemaVersion = SCHEMA_VERSION;
                return;
            }
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO fg_schema_version (id, version, updated_at) VALUES (?, ?, ?)"
        )) {
            insert.setString(1, "main");
            insert.setInt(2, SCHEMA_VERSION);
            insert.setLong(3, System.currentTimeMillis());
            insert.executeUpdate();
        }
        schemaVersion = SCHEMA_VERSION;
    }

    /**
     * Checks for the row first, then updates or inserts it, all on the caller's connection so the
     * batch transaction covers it; either way the profile's updatedAt is set to now.
     */
    private void upsert(Connection connection, PlayerProfile profile) throws SQLException {
        if (exists(connection, profile.getUuid())) {
            try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE fg_players SET name = ?, first_join = ?, last_seen = ?, first_platform = ?, completed = ?,
                      rules_accepted = ?, starter_kit_received = ?, protected_until = ?, completed_at = ?,
                      reset_count = ?, updated_at = ? WHERE uuid = ?
                    """)) {
                long now = System.currentTimeMillis();
                profile.setUpdatedAt(now);
                // A blank name falls back to the UUID text because name is NOT NULL, and a blank
                // platform falls back to this store's platformName.
                statement.setString(1, safe(profile.getLastKnownName(), profile.getUuid().toString()));
                statement.setLong(2, profile.getFirstJoin());
                statement.setLong(3, profile.getLastSeen());
                statement.setString(4, safe(profile.getFirstPlatformSeen(), platformName));
                statement.setBoolean(5, profile.isCompleted());
                statement.setBoolean(6, profile.isRulesAccepted());
                statement.setBoolean(7, profile.isStarterKitReceived());
                // Negative protection and completion times are stored as 0, the column default
                // that means unset.
                statement.setLong(8, Math.max(0L, profile.getProtectedUntil()));
                statement.setLong(9, Math.max(0L, profile.getCompletedAt()));
                statement.setInt(10, profile.getResetCount());
                statement.setLong(11, now);
                statement.setString(12, profile.getUuid().toString());
                statement.executeUpdate();
            }
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO fg_players (
                  uuid, name, first_join, last_seen, first_platform, completed, rules_accepted,
                  starter_kit_received, protected_until, completed_at, reset_count, created_at, updated_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            long now = System.currentTimeMillis();
            // created_at is kept when the profile already has one, so an in-memory created time
            // survives its first insert; the UPDATE branch never writes created_at.
            if (profile.getCreatedAt() <= 0L) {
                profile.setCreatedAt(now);
            }
            profile.setUpdatedAt(now);
            statement.setString(1, profile.getUuid().toString());
            statement.setString(2, safe(profile.getLastKnownName(), profile.getUuid().toString()));
            statement.setLong(3, profile.getFirstJoin());
            statement.setLong(4, profile.getLastSeen());
            statement.setString(5, safe(profile.getFirstPlatformSeen(), platformName));
            statement.setBoolean(6, profile.isCompleted());
            statement.setBoolean(7, profile.isRulesAccepted());
            statement.setBoolean(8, profile.isStarterKitReceived());
            statement.setLong(9, Math.max(0L, profile.getProtectedUntil()));
            statement.setLong(10, Math.max(0L, profile.getCompletedAt()));
            statement.setInt(11, profile.getResetCount());
            statement.setLong(12, profile.getCreatedAt());
            statement.setLong(13, now);
            statement.executeUpdate();
        }
    }

    /**
     * True when at least one fg_players row has this uuid.
     */
    private boolean exists(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM fg_players WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * The table name is joined into the SQL text, so only the two fixed table names passed by
     * countProfiles and countAdminActions are used.
     */
    private int count(String table) throws SQLException {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + table);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getInt(1) : 0;
        }
    }

    /**
     * Opens a new connection on each call, and every caller closes it with try-with-resources.
     */
    private Connection openConnection() throws SQLException {
        if (backend.equals("sqlite")) {
            return DriverManager.getConnection("jdbc:sqlite:" + sqliteFile().toAbsolutePath());
        }

        String host = config.configString("storage.mysql.host", "localhost");
        int port = config.configInt("storage.mysql.port", 3306);
        String database = config.configString("storage.mysql.database", "firstgate");
        String user = config.configString("storage.mysql.username", "root");
        String password = config.configString("storage.mysql.password", "");
        boolean ssl = config.configBoolean("storage.mysql.use-ssl", false);
        // The MariaDB driver URL serves both mysql and mariadb settings; useSsl carries the
        // use-ssl flag as "true" or "false".
        return DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + database + "?useSsl=" + ssl, user, password);
    }

    /**
     * The file name from config is resolved against the data folder, so a relative name such as
     * "firstgate.db" lands inside it.
     */
    private Path sqliteFile() {
        return config.dataFolder().resolve(config.configString("storage.sqlite.file", "firstgate.db"));
    }

    /**
     * Class.forName registers the driver with DriverManager; a missing driver becomes an
     * SQLException so initialize has a single failure type.
     */
    private void loadDriver() throws SQLException {
        try {
            if (backend.equals("sqlite")) {
                Class.forName("org.sqlite.JDBC");
            } else {
                Class.forName("org.mariadb.jdbc.Driver");
            }
        } catch (ClassNotFoundException exception) {
            throw new SQLException("Database driver is missing.", exception);
        }
    }

    /**
     * Null or blank means sqlite; other values are trimmed and lower-cased with Locale.ROOT so a
     * setting like " MariaDB " becomes "mysql".
     */
    private String normalize(String value) {
        if (value == null || value.isBlank()) {
            return "sqlite";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("mariadb") ? "mysql" : normalized;
    }

    /**
     * Treats null and whitespace-only strings alike and returns the fallback for both.
     */
    private String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Only empties the cache; it does not save, so saveAll must be called first if in-memory
     * changes need to persist.
     */
    @Override
    public void close() {
        profiles.clear();
    }
}
