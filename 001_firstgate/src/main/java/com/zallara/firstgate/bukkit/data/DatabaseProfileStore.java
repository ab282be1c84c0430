/*
 * Stores player onboarding profiles and a log of admin actions over JDBC, either in a local SQLite
 * file or on a MariaDB/MySQL server, chosen by the normalized storage.type setting. The
 * constructor only reads configuration; initialize must run before anything else, because it loads
 * the driver, creates the three tables if absent, upgrades older player tables and writes the
 * schema version row. Every public operation opens its own connection through openConnection and
 * closes it before returning, so no connection or statement is kept between calls. Profiles are
 * read into a map keyed by UUID in row order, and written back in one transaction per batch, where
 * each row is inserted or updated depending on whether its uuid is already stored.
 */
package com.zallara.firstgate.bukkit.data;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class DatabaseProfileStore {
    /**
     * Version written to the schema row at the end of initialize; a stored version below this, or
     * no stored row at all, makes migrateSchema run its column and data upgrades.
     */
    public static final int CURRENT_SCHEMA_VERSION = 2;
    /**
     * The table names are concatenated straight into SQL text by every query here, so they must
     * stay plain identifiers.
     */
    public static final String PLAYERS_TABLE = "fg_players";
    public static final String ADMIN_ACTIONS_TABLE = "fg_admin_actions";
    public static final String SCHEMA_TABLE = "fg_schema_version";

    private final FirstGateBukkitPlugin plugin;
    /**
     * Normalized backend name: "sqlite", "mysql" (which "mariadb" is turned into), "yaml" for
     * blank input, or any other lower-cased value as given. Only "sqlite" is tested explicitly,
     * and every other value takes the remote MariaDB driver and URL path.
     */
    private final String type;
    private final File sqliteFile;
    /**
     * Zero until initialize runs; migrateSchema sets it to the stored version, and initialize then
     * sets it to CURRENT_SCHEMA_VERSION.
     */
    private int schemaVersion;
    /**
     * Holds either the updated_at read from the schema row or the time a migration ran in this
     * process, whichever was set last; it is zero if neither happened.
     */
    private long lastMigrationAt;

    public DatabaseProfileStore(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
        // Passes the configured type through normalizeType, so "  MariaDB " becomes "mysql" and a
        // blank setting becomes "yaml".
        this.type = normalizeType(plugin.getConfigManager().getString("storage.type", "sqlite"));
        // The file name is resolved against the plugin data folder; storage.sqlite.file wins, then
        // storage.database.sqlite.file, then "firstgate.db".
        this.sqliteFile = new File(plugin.getDataFolder(), plugin.getConfigManager().getString(
                "storage.sqlite.file",
                plugin.getConfigManager().getString("storage.database.sqlite.file", "firstgate.db")
        ));
    }

    /**
     * Normalizes first, so case and surrounding spaces are ignored; a null or blank input becomes
     * "yaml" and returns false.
     */
    public static boolean isDatabaseType(String type) {
        String normalized = normalizeType(type);
        return normalized.equals("sqlite") || normalized.equals("mariadb") || normalized.equals("mysql");
    }

    /**
     * Must be called once before the other database methods; on any SQLException the schema row
     * may be left unwritten and schemaVersion keeps its earlier value.
     */
    public void initialize() throws SQLException {
        loadDriver();
        // The parent folder is created only when it is missing, and mkdirs returning false is
        // treated as a failure before any connection is tried.
        if ("sqlite".equals(type) && sqliteFile.getParentFile() != null && !sqliteFile.getParentFile().exists()
                && !sqliteFile.getParentFile().mkdirs()) {
            throw new SQLException("Could not create SQLite database folder.");
        }

        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            if ("sqlite".equals(type)) {
                // WAL journaling lets readers continue while a write is in progress, and
                // busy_timeout makes SQLite wait up to 5000 ms for a lock instead of failing at
                // once.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA busy_timeout=5000");
            }
            // The tables must exist before migrateSchema reads the schema row and inspects the
            // players columns, so this order is required.
            createSchemaTable(statement);
            createPlayersTable(statement);
            createAdminActionsTable(statement);
            migrateSchema(connection);
            // Runs even when no migration was needed, so the schema row's updated_at is refreshed
            // to the current time on every initialize.
            writeSchemaVersion(connection, CURRENT_SCHEMA_VERSION);
            schemaVersion = CURRENT_SCHEMA_VERSION;
        }
    }

    /**
     * Returns a LinkedHashMap so iteration follows the order rows came back; an empty table gives
     * an empty map, not null.
     */
    public Map<UUID, PlayerProfile> loadProfiles() throws SQLException {
        Map<UUID, PlayerProfile> profiles = new LinkedHashMap<UUID, PlayerProfile>();
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM " + PLAYERS_TABLE
        ); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID uuid;
                try {
                    // A row whose uuid text cannot be parsed is logged and skipped rather than
                    // failing the whole load; a null uuid column makes fromString throw a
                    // NullPointerException, which is not caught here.
                    uuid = UUID.fromString(resultSet.getString("uuid"));
                } catch (IllegalArgumentException exception) {
                    plugin.getLogger().warning("Skipping invalid UUID entry in database: " + resultSet.getString("uuid"));
                    continue;
                }
                // uuid is the primary key, so each key is put at most once and no profile
                // overwrites another.
                profiles.put(uuid, new PlayerProfile(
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
        return profiles;
    }

    /**
     * All rows go through one connection with autocommit off, so the batch is committed together;
     * an empty collection just commits nothing.
     */
    public void saveProfiles(Collection<PlayerProfile> profiles) throws SQLException {
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try {
                for (PlayerProfile profile : profiles) {
                    // Chooses insert or update per profile with a separate SELECT, so both
                    // statements run inside the same open transaction.
                    if (exists(connection, profile.getUuid())) {
                        update(connection, profile);
                    } else {
                        insert(connection, profile);
                    }
                }
                connection.commit();
            } catch (SQLException exception) {
                // Any SQLException from exists, insert or update undoes every row written so far
                // in this batch before the error is rethrown to the caller.
                connection.rollback();
                throw exception;
            } finally {
                // Restores autocommit before the try-with-resources closes the connection, whether
                // the batch committed or rolled back.
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Null or blank arguments are replaced by fixed defaults, for example a null actor is stored
     * as "CONSOLE" and a blank result as "success", which satisfies the NOT NULL columns.
     */
    public void insertAdminAction(String source, String actor, String action, String target, String result) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + ADMIN_ACTIONS_TABLE + " (timestamp, source, actor, action, target, result, created_at)\n"
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)\n"
        )) {
            // One clock reading is used for both timestamp and created_at, so the two columns of a
            // new row are always equal.
            long now = System.currentTimeMillis();
            statement.setLong(1, now);
            statement.setString(2, safeString(source, "SYSTEM"));
            statement.setString(3, safeString(actor, "CONSOLE"));
            statement.setString(4, safeString(action, "-"));
            statement.setString(5, safeString(target, "-"));
            statement.setString(6, safeString(result, "success"));
            statement.setLong(7, now);
            statement.executeUpdate();
        }
    }

    public int countProfiles() throws SQLException {
        return countRows(PLAYERS_TABLE);
    }

    public int countAdminActions() throws SQLException {
        return countRows(ADMIN_ACTIONS_TABLE);
    }

    public String healthCheck() throws SQLException {
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            if ("sqlite".equals(type)) {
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
     * Rejects non-SQLite storage with an SQLException instead of sending VACUUM to the server.
     */
    public void vacuumSqlite() throws SQLException {
        if (!"sqlite".equals(type)) {
            throw new SQLException("VACUUM is only available for SQLite storage.");
        }
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            statement.execute("VACUUM");
        }
    }

    /**
     * Builds a host:port/database text for display, reading only the storage.mysql keys with their
     * defaults, for example "localhost:3306/firstgate"; username and password are not included.
     */
    public String publicLocation() {
        if ("sqlite".equals(type)) {
            return sqliteFile.getAbsolutePath();
        }
        return plugin.getConfigManager().getString("storage.mysql.host", "localhost") + ":"
                + plugin.getConfigManager().getInt("storage.mysql.port", 3306) + "/"
                + plugin.getConfigManager().getString("storage.mysql.database", "firstgate");
    }

    public String getType() {
        return type;
    }

    public File getSqliteFile() {
        return sqliteFile;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public long getLastMigrationAt() {
        return lastMigrationAt;
    }

    public boolean isSqlite() {
        return "sqlite".equals(type);
    }

    /**
     * The SQLite and server variants differ only in the type of the id column; both tables hold a
     * single row whose id is "main".
     */
    private void createSchemaTable(Statement statement) throws SQLException {
        if (isSqlite()) {
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS " + SCHEMA_TABLE + " (\n"
                            + "  id TEXT PRIMARY KEY,\n"
                            + "  version INTEGER NOT NULL,\n"
                            + "  updated_at BIGINT NOT NULL\n"
                            + ")\n"
            );
        } else {
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS " + SCHEMA_TABLE + " (\n"
                            + "  id VARCHAR(32) PRIMARY KEY,\n"
                            + "  version INTEGER NOT NULL,\n"
                            + "  updated_at BIGINT NOT NULL\n"
                            + ")\n"
            );
        }
    }

    /**
     * Both variants declare the same columns; they differ only in TEXT against sized VARCHAR types
     * for the text columns.
     */
    private void createPlayersTable(Statement statement) throws SQLException {
        if (isSqlite()) {
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS " + PLAYERS_TABLE + " (\n"
                            + "  uuid TEXT PRIMARY KEY,\n"
                            + "  name TEXT NOT NULL,\n"
                            + "  first_join BIGINT NOT NULL,\n"
                            + "  last_seen BIGINT NOT NULL,\n"
                            + "  first_platform TEXT,\n"
                            + "  completed BOOLEAN NOT NULL DEFAULT false,\n"
                            + "  rules_accepted BOOLEAN NOT NULL DEFAULT false,\n"
                            + "  starter_kit_received BOOLEAN NOT NULL DEFAULT false,\n"
                            + "  protected_until BIGINT NOT NULL DEFAULT 0,\n"
                            + "  completed_at BIGINT NOT NULL DEFAULT 0,\n"
                            + "  reset_count INTEGER NOT NULL DEFAULT 0,\n"
                            + "  created_at BIGINT NOT NULL,\n"
                            + "  updated_at BIGINT NOT NULL\n"
                            + ")\n"
            );
        } else {
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS " + PLAYERS_TABLE + " (\n"
                            + "  uuid VARCHAR(36) PRIMARY KEY,\n"
                            + "  name VARCHAR(64) NOT NULL,\n"
                            + "  first_join BIGINT NOT NULL,\n"
                            + "  last_seen BIGINT NOT NULL,\n"
                            + "  first_platform VARCHAR(64),\n"
                            + "  completed BOOLEAN NOT NULL DEFAULT false,\n"
                            + "  rules_accepted BOOLEAN NOT NULL DEFAULT false,\n"
                            + "  starter_kit_received BOOLEAN NOT NULL DEFAULT false,\n"
                            + "  protected_until BIGINT NOT NULL DEFAULT 0,\n"
                            + "  completed_at BIGINT NOT NULL DEFAULT 0,\n"
                            + "  reset_count INTEGER NOT NULL DEFAULT 0,\n"
                            + "  created_at BIGINT NOT NULL,\n"
                            + "  updated_at BIGINT NOT NULL\n"
                            + ")\n"
            );
        }
    }

    /**
     * SQLite uses INTEGER PRIMARY KEY AUTOINCREMENT and the server uses AUTO_INCREMENT, so
     * insertAdminAction leaves id out and lets the database assign it.
     */
    private void createAdminActionsTable(Statement statement) throws SQLException {
        if (isSqlite()) {
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS " + ADMIN_ACTIONS_TABLE + " (\n"
                            + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                            + "  timestamp BIGINT NOT NULL,\n"
                            + "  source TEXT NOT NULL,\n"
                            + "  actor TEXT NOT NULL,\n"
                            + "  action TEXT NOT NULL,\n"
                            + "  target TEXT NOT NULL,\n"
                            + "  result TEXT NOT NULL,\n"
                            + "  created_at BIGINT NOT NULL\n"
                            + ")\n"
            );
        } else {
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS " + ADMIN_ACTIONS_TABLE + " (\n"
                            + "  id BIGINT PRIMARY KEY AUTO_INCREMENT,\n"
                            + "  timestamp BIGINT NOT NULL,\n"
                            + "  source VARCHAR(32) NOT NULL,\n"
                            + "  actor VARCHAR(64) NOT NULL,\n"
                            + "  action VARCHAR(128) NOT NULL,\n"
                            + "  target VARCHAR(255) NOT NULL,\n"
                            + "  result VARCHAR(64) NOT NULL,\n"
                            + "  created_at BIGINT NOT NULL\n"
                            + ")\n"
            );
        }
    }

    /**
     * Only the players table is upgraded; every step is guarded or idempotent, so running it again
     * on an already upgraded table changes nothing.
     */
    private void migrateSchema(Connection connection) throws SQLException {
        int existingVersion = readSchemaVersion(connection);
        schemaVersion = existingVersion;
        // A stored version at or above CURRENT_SCHEMA_VERSION skips the backup and all changes,
        // leaving lastMigrationAt as read from the schema row.
        if (existingVersion >= CURRENT_SCHEMA_VERSION) {
            return;
        }

        // The file copy is taken before any ALTER TABLE runs, so a failed backup aborts the
        // migration with the tables untouched.
        backupSqliteBeforeMigration(existingVersion);
        try (Statement statement = connection.createStatement()) {
            // New columns get DEFAULT 0 so existing rows satisfy NOT NULL; the zeros are then
            // replaced by the UPDATE statements below.
            addColumnIfMissing(connection, statement, PLAYERS_TABLE, "reset_count", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(connection, statement, PLAYERS_TABLE, "created_at", "BIGINT NOT NULL DEFAULT 0");
            addColumnIfMissing(connection, statement, PLAYERS_TABLE, "updated_at", "BIGINT NOT NULL DEFAULT 0");

            long now = System.currentTimeMillis();
            // Backfills the audit columns from the older timestamps, for example a row with
            // first_join 1000 and created_at 0 ends with created_at 1000.
            statement.executeUpdate("UPDATE " + PLAYERS_TABLE + " SET created_at = first_join WHERE created_at = 0");
            statement.executeUpdate("UPDATE " + PLAYERS_TABLE + " SET updated_at = last_seen WHERE updated_at = 0");
            // Empty or missing platform values become "Bukkit", the same fallback that insert and
            // update apply.
            statement.executeUpdate("UPDATE " + PLAYERS_TABLE + " SET first_platform = 'Bukkit' WHERE first_platform IS NULL OR first_platform = ''");
            lastMigrationAt = now;
        }
    }

    /**
     * Does nothing for server storage, when storage.sqlite.backup-before-migration is false, or
     * when the database file does not exist.
     */
    private void backupSqliteBeforeMigration(int existingVersion) throws SQLException {
        if (!"sqlite".equals(type)
                || !plugin.getConfigManager().getBoolean("storage.sqlite.backup-before-migration", true)
                || !sqliteFile.exists()) {
            return;
        }
        try {
            // The backup label carries the old version, for example "database-pre-schema-v1" when
            // upgrading from version 1; an IOException is rethrown as an SQLException so
            // initialize fails.
            plugin.getBackupManager().backupFile("database-pre-schema-v" + existingVersion, sqliteFile);
        } catch (IOException exception) {
            throw new SQLException("Could not back up SQLite database before migration.", exception);
        }
    }

    /**
     * A missing "main" row counts as version 1, so a database with no schema row is always treated
     * as needing migration.
     */
    private int readSchemaVersion(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT version, updated_at FROM " + SCHEMA_TABLE + " WHERE id = ?"
        )) {
            statement.setString(1, "main");
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // Reading the row also records its updated_at as the last migration time,
                    // which getLastMigrationAt returns when no migration runs.
                    lastMigrationAt = resultSet.getLong("updated_at");
                    return resultSet.getInt("version");
                }
            }
        }
        return 1;
    }

    /**
     * Updates the "main" row when it exists and inserts it otherwise, so at most one schema row is
     * ever written.
     */
    private void writeSchemaVersion(Connection connection, int version) throws SQLException {
        long now = System.currentTimeMillis();
        if (schemaRowExists(connection)) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE " + SCHEMA_TABLE + " SET version = ?, updated_at = ? WHERE id = ?"
            )) {
                statement.setInt(1, version);
                statement.setLong(2, now);
                statement.setString(3, "main");
                statement.executeUpdate();
            }
            return;
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + SCHEMA_TABLE + " (id, version, updated_at) VALUES (?, ?, ?)"
        )) {
            statement.setString(1, "main");
            statement.setInt(2, version);
            statement.setLong(3, now);
            statement.executeUpdate();
        }
    }

    private boolean schemaRowExists(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM " + SCHEMA_TABLE + " WHERE id = ?")) {
            statement.setString(1, "main");
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private void addColumnIfMissing(Connection connection, Statement statement, String table, String column,
                                    String definition) throws SQLException {
        // Adds the column only when metadata does not report it, which keeps repeated migrations
        // from failing on a duplicate column.
        if (!hasColumn(connection, table, column)) {
            statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
    }

    /**
     * Looks the column up first with names as given and then in upper case, so a driver that
     * reports identifiers in upper case still matches.
     */
    private boolean hasColumn(Connection connection, String table, String column) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet resultSet = metaData.getColumns(null, null, table, column)) {
            if (resultSet.next()) {
                return true;
            }
        }
        try (ResultSet resultSet = metaData.getColumns(null, null, table.toUpperCase(Locale.ROOT),
                column.toUpperCase(Locale.ROOT))) {
            return resultSet.next();
        }
    }

    /**
     * Only ever called with the table-name constants; returns 0 if COUNT(*) somehow yields no row.
     */
    private int countRows(String table) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM " + table
        ); ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getInt(1) : 0;
        }
    }

    /**
     * True when a row with this uuid's standard text form is stored; the same text form is used as
     * the key by insert and update.
     */
    private boolean exists(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM " + PLAYERS_TABLE + " WHERE uuid = ?"
        )) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private void insert(Connection connection, PlayerProfile profile) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + PLAYERS_TABLE + " (\n"
                        + "  uuid, name, first_join, last_seen, first_platform, completed, rules_accepted,\n"
                        + "  starter_kit_received, protected_until, completed_at, reset_count, created_at, updated_at\n"
                        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n"
        )) {
            bindInsert(statement, profile);
            statement.executeUpdate();
        }
    }

    /**
     * Rewrites every column except uuid and created_at, so the creation time set on insert is
     * kept; a row that vanished since exists was checked is updated zero times without error.
     */
    private void update(Connection connection, PlayerProfile profile) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE " + PLAYERS_TABLE + " SET\n"
                        + "  name = ?, first_join = ?, last_seen = ?, first_platform = ?, completed = ?,\n"
                        + "  rules_accepted = ?, starter_kit_received = ?, protected_until = ?, completed_at = ?,\n"
                        + "  reset_count = ?, updated_at = ?\n"
                        + "WHERE uuid = ?\n"
        )) {
            long now = System.currentTimeMillis();
            // The new updated_at is also set on the profile object, keeping memory and row equal
            // after a save.
            profile.setUpdatedAt(now);
            // A blank name falls back to the uuid text, and negative times are clamped to 0, for
            // example a last_seen of -5 is stored as 0.
            statement.setString(1, safeString(profile.getLastKnownName(), profile.getUuid().toString()));
            statement.setLong(2, Math.max(0L, profile.getFirstJoin()));
            statement.setLong(3, Math.max(0L, profile.getLastSeen()));
            statement.setString(4, safeString(profile.getFirstPlatformSeen(), "Bukkit"));
            statement.setBoolean(5, profile.isCompleted());
            statement.setBoolean(6, profile.isRulesAccepted());
            statement.setBoolean(7, profile.isStarterKitReceived());
            statement.setLong(8, Math.max(0L, profile.getProtectedUntil()));
            statement.setLong(9, Math.max(0L, profile.getCompletedAt()));
            statement.setInt(10, profile.getResetCount());
            statement.setLong(11, now);
            statement.setString(12, profile.getUuid().toString());
            statement.executeUpdate();
        }
    }

    /**
     * Binds all 13 placeholders in the column order of the INSERT in insert; the parameter indexes
     * must stay in step with that column list.
     */
    private void bindInsert(PreparedStatement statement, PlayerProfile profile) throws SQLException {
        long now = System.currentTimeMillis();
        // A profile with no creation time yet, zero or negative, receives the current time, and
        // the value is written back to the profile as well.
        if (profile.getCreatedAt() <= 0L) {
            profile.setCreatedAt(now);
        }
        profile.setUpdatedAt(now);
        statement.setString(1, profile.getUuid().toString());
        statement.setString(2, safeString(profile.getLastKnownName(), profile.getUuid().toString()));
        statement.setLong(3, Math.max(0L, profile.getFirstJoin()));
        statement.setLong(4, Math.max(0L, profile.getLastSeen()));
        statement.setString(5, safeString(profile.getFirstPlatformSeen(), "Bukkit"));
        statement.setBoolean(6, profile.isCompleted());
        statement.setBoolean(7, profile.isRulesAccepted());
        statement.setBoolean(8, profile.isStarterKitReceived());
        statement.setLong(9, Math.max(0L, profile.getProtectedUntil()));
        statement.setLong(10, Math.max(0L, profile.getCompletedAt()));
        statement.setInt(11, profile.getResetCount());
        statement.setLong(12, profile.getCreatedAt());
        statement.setLong(13, now);
    }

    /**
     * Opens a fresh connection on each call; for SQLite the URL points at the absolute file path,
     * for anything else at a MariaDB server.
     */
    private Connection openConnection() throws SQLException {
        if ("sqlite".equals(type)) {
            return DriverManager.getConnection("jdbc:sqlite:" + sqliteFile.getAbsolutePath());
        }

        // Each setting prefers the storage.mysql key, then the storage.database.remote key, then a
        // fixed default such as "localhost", 3306 or "root".
        String host = plugin.getConfigManager().getString("storage.mysql.host",
                plugin.getConfigManager().getString("storage.database.remote.host", "localhost"));
        int port = plugin.getConfigManager().getInt("storage.mysql.port",
                plugin.getConfigManager().getInt("storage.database.remote.port", 3306));
        String database = plugin.getConfigManager().getString("storage.mysql.database",
                plugin.getConfigManager().getString("storage.database.remote.database", "firstgate"));
        String username = plugin.getConfigManager().getString("storage.mysql.username",
                plugin.getConfigManager().getString("storage.database.remote.username", "root"));
        String password = plugin.getConfigManager().getString("storage.mysql.password",
                plugin.getConfigManager().getString("storage.database.remote.password", ""));
        boolean ssl = plugin.getConfigManager().getBoolean("storage.mysql.use-ssl",
                plugin.getConfigManager().getBoolean("storage.database.remote.use-ssl", false));
        return DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + database + "?useSsl=" + ssl,
                username, password);
    }

    /**
     * Loads the driver class by name so it registers with DriverManager; a missing class becomes
     * an SQLException so initialize reports it like other database errors.
     */
    private void loadDriver() throws SQLException {
        try {
            if ("sqlite".equals(type)) {
                Class.forName("org.sqlite.JDBC");
            } else {
                Class.forName("org.mariadb.jdbc.Driver");
            }
        } catch (ClassNotFoundException exception) {
            throw new SQLException("Database driver is missing from FirstGate jar.", exception);
        }
    }

    /**
     * Null or blank gives "yaml", and after trimming and lower-casing, "mariadb" is merged into
     * "mysql" while other values pass through unchanged.
     */
    private static String normalizeType(String input) {
        if (input == null || input.isBlank()) {
            return "yaml";
        }
        String normalized = input.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("mariadb")) {
            return "mysql";
        }
        return normalized;
    }

    /**
     * Returns the fallback for null, empty or whitespace-only input, for example "  " gives the
     * fallback while " a " is returned untrimmed.
     */
    private static String safeString(String input, String fallback) {
        return input == null || input.isBlank() ? fallback : input;
    }
}
