/*
 * Keeps every player profile in an in-memory map keyed by UUID and persists it either to a
 * database store or to players.yml in the plugin data folder. load() picks the backend from
 * storage.type and always reads players.yml first, so its entries can seed an empty database or
 * serve as the fallback when the database fails to start. After load(), callers read and create
 * profiles through the map, and saveAll() writes the whole map back to the active backend,
 * mirroring to YAML when configured. load() and migrateYamlToDatabase() set the shared store
 * reference, active flag and backend label that the status and admin methods read.
 */
package com.zallara.firstgate.bukkit.data;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PlayerDataManager {

    private final FirstGateBukkitPlugin plugin;
    private final File playersFile;
    /**
     * Insertion-ordered, so load order decides which profile findProfile returns first when names
     * collide, and the order of getKnownPlayerNames.
     */
    private final Map<UUID, PlayerProfile> profiles = new LinkedHashMap<>();

    /**
     * Stays assigned after a failed start in load(), so methods that only check it for null still
     * reach it while databaseActive is false.
     */
    private DatabaseProfileStore databaseStore;
    private boolean databaseActive;
    /**
     * Label for status callers: "yaml", "yaml-fallback" after a failed database start, or the
     * store's own type.
     */
    private String storageBackend = "yaml";

    public PlayerDataManager(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
        this.playersFile = new File(plugin.getDataFolder(), "players.yml");
        // Makes sure players.yml exists before load() tries to read it.
        ensureFileExists();
    }

    public void load() {
        // Clearing first lets load() run again as a reload, replacing rather than merging
        // previously held profiles.
        profiles.clear();

        // Read before the backend is chosen so the YAML entries are on hand both for seeding the
        // database and for the fallback path.
        Map<UUID, PlayerProfile> yamlProfiles = loadYamlProfiles();
        // Defaults to "sqlite" when the key is absent.
        String configuredType = plugin.getConfigManager().getString("storage.type", "sqlite");

        if (DatabaseProfileStore.isDatabaseType(configuredType)) {
            try {
                databaseStore = new DatabaseProfileStore(plugin);
                databaseStore.initialize();
                databaseActive = true;
                storageBackend = databaseStore.getType();

                // One-time seeding: YAML profiles are copied only when migration is enabled
                // (default true), the database holds no profiles yet and YAML has some, so this
                // branch leaves a populated database alone.
                if (plugin.getConfigManager().getBoolean("storage.migrate-yaml-to-database", true)
                        && databaseStore.countProfiles() == 0
                        && !yamlProfiles.isEmpty()) {
                    databaseStore.saveProfiles(yamlProfiles.values());
                    plugin.getAdminLogger().logAction("SYSTEM", "DATABASE", "migrate yaml players", "players.yml", "success");
                }

                profiles.putAll(databaseStore.loadProfiles());
                // Covers a database still empty after the seeding step was skipped, for example
                // with migrate-yaml-to-database false: the YAML profiles are used anyway and
                // written to the database.
                if (profiles.isEmpty() && !yamlProfiles.isEmpty()) {
                    profiles.putAll(yamlProfiles);
                    databaseStore.saveProfiles(profiles.values());
                }

                plugin.getLogger().info("FirstGate player storage active: " + storageBackend + " ("
                        + profiles.size() + " profile(s)).");
                // Returning here skips the YAML-only handling below.
                return;
            } catch (SQLException exception) {
                databaseActive = false;
                storageBackend = "yaml-fallback";
                plugin.getLogger().warning("Database storage could not start. Falling back to players.yml: " + exception.getMessage());
            }
        }

        profiles.putAll(yamlProfiles);
        // After a database failure the backend stays "yaml-fallback".
        if (!DatabaseProfileStore.isDatabaseType(configuredType)) {
            databaseActive = false;
            storageBackend = "yaml";
        }
        // When nothing was loaded, saveAll writes a fresh players.yml; databaseActive is false on
        // both paths that reach here, so it goes to YAML.
        if (profiles.isEmpty()) {
            saveAll();
        }
    }

    /**
     * Returns an empty map when the file cannot be read or parsed, after moving it aside, or when
     * there is no players section.
     */
    private Map<UUID, PlayerProfile> loadYamlProfiles() {
        Map<UUID, PlayerProfile> loaded = new LinkedHashMap<>();
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(playersFile);
        } catch (IOException | InvalidConfigurationException exception) {
            backupBrokenFile();
            plugin.getLogger().warning("players.yml was invalid. A backup was created and a fresh file will be used.");
            return loaded;
        }

        ConfigurationSection playersSection = configuration.getConfigurationSection("players");
        if (playersSection == null) {
            return loaded;
        }

        // Only direct children of players are entries; each key must parse as a UUID or the entry
        // is skipped with a warning.
        for (String key : playersSection.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipping invalid UUID entry in players.yml: " + key);
                continue;
            }

            String basePath = "players." + key;
            String name = configuration.getString(basePath + ".name", "");
            // Missing timestamps chain from first-join: with only name and first-join 1000
            // present, last-seen, created-at and updated-at all become 1000; without first-join as
            // well, all take the current time in milliseconds.
            long firstJoin = configuration.getLong(basePath + ".first-join", System.currentTimeMillis());
            long lastSeen = configuration.getLong(basePath + ".last-seen", firstJoin);
            String firstPlatform = configuration.getString(basePath + ".first-platform", "Bukkit");
            boolean completed = configuration.getBoolean(basePath + ".completed", false);
            boolean rulesAccepted = configuration.getBoolean(basePath + ".rules-accepted", false);
            boolean starterKitReceived = configuration.getBoolean(basePath + ".starter-kit-received", false);
            long protectedUntil = configuration.getLong(basePath + ".protected-until", 0L);
            long completedAt = configuration.getLong(basePath + ".completed-at", 0L);
            int resetCount = configuration.getInt(basePath + ".reset-count", 0);
            long createdAt = configuration.getLong(basePath + ".created-at", firstJoin);
            long updatedAt = configuration.getLong(basePath + ".updated-at", lastSeen);
            loaded.put(uuid, new PlayerProfile(uuid, name, firstJoin, lastSeen, firstPlatform, completed, rulesAccepted,
                    starterKitReceived, protectedUntil, completedAt, resetCount, createdAt, updatedAt));
        }
        return loaded;
    }

    public void saveAll() {
        // On a failed database write the map still reaches disk through players.yml; on success
        // YAML is written too unless storage.yaml-mirror.enabled is false.
        if (databaseActive && databaseStore != null) {
            try {
                databaseStore.saveProfiles(profiles.values());
            } catch (SQLException exception) {
                plugin.getLogger().warning("Could not save player profiles to database. Writing players.yml fallback: " + exception.getMessage());
                saveYamlProfiles();
                return;
            }
            if (!plugin.getConfigManager().getBoolean("storage.yaml-mirror.enabled", true)) {
                return;
            }
        }

        saveYamlProfiles();
    }

    /**
     * Builds a new document from the map alone instead of editing the existing file, so
     * players.yml ends up holding exactly the in-memory profiles.
     */
    private void saveYamlProfiles() {
        YamlConfiguration configuration = new YamlConfiguration();
        ConfigurationSection playersSection = configuration.createSection("players");

        for (PlayerProfile profile : profiles.values()) {
            String uuid = profile.getUuid().toString();
            String path = "players." + uuid;
            configuration.set(path + ".name", profile.getLastKnownName());
            configuration.set(path + ".first-join", profile.getFirstJoin());
            configuration.set(path + ".last-seen", profile.getLastSeen());
            configuration.set(path + ".first-platform", profile.getFirstPlatformSeen());
            configuration.set(path + ".completed", profile.isCompleted());
            configuration.set(path + ".rules-accepted", profile.isRulesAccepted());
            configuration.set(path + ".starter-kit-received", profile.isStarterKitReceived());
            configuration.set(path + ".protected-until", profile.getProtectedUntil());
            configuration.set(path + ".completed-at", profile.getCompletedAt());
            configuration.set(path + ".reset-count", profile.getResetCount());
            configuration.set(path + ".created-at", profile.getCreatedAt());
            configuration.set(path + ".updated-at", profile.getUpdatedAt());
        }
        if (playersSection == null) {
            configuration.createSection("players");
        }

        // Saving to a temporary sibling and then moving it over players.yml means a failed save
        // leaves the previous file in place rather than half-written.
        File tempFile = new File(playersFile.getParentFile(), "players.yml.tmp");
        try {
            configuration.save(tempFile);
            try {
                Files.move(tempFile.toPath(), playersFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException atomicMoveException) {
                // Filesystems that refuse an atomic move still get a replacing move, though not an
                // atomic one.
                Files.move(tempFile.toPath(), playersFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save players.yml: " + exception.getMessage());
        } finally {
            // A file is only still present here after a failed save or move.
            if (tempFile.exists() && !tempFile.delete()) {
                plugin.getLogger().warning("Could not delete temporary players.yml save file.");
            }
        }
    }

    public String getStorageBackend() {
        return storageBackend;
    }

    public boolean isDatabaseActive() {
        return databaseActive;
    }

    /**
     * -1 signals a database that is off or unreadable, distinct from a real count of 0.
     */
    public int getDatabaseProfileCount() {
        if (!databaseActive || databaseStore == null) {
            return -1;
        }
        try {
            return databaseStore.countProfiles();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not count database profiles: " + exception.getMessage());
            return -1;
        }
    }

    /**
     * Re-reads players.yml rather than using the map, backs up the players file and any SQLite
     * file, then writes the YAML profiles to the database and switches to it. Backups run before
     * any write, and a backup IOException is rethrown as SQLException, so nothing is written and
     * callers handle one exception type. Database profiles are merged into the map with putAll
     * without clearing it. Returns the number of YAML profiles written, not the database total.
     */
    public int migrateYamlToDatabase() throws SQLException {
        Map<UUID, PlayerProfile> yamlProfiles = loadYamlProfiles();
        // Reuses an existing store, including one left from a failed start in load(), without
        // calling initialize again.
        if (databaseStore == null) {
            databaseStore = new DatabaseProfileStore(plugin);
            databaseStore.initialize();
        }
        try {
            plugin.getBackupManager().backupPlayers();
            if (databaseStore.isSqlite() && databaseStore.getSqliteFile().exists()) {
                plugin.getBackupManager().backupFile("database-before-yaml-migration", databaseStore.getSqliteFile());
            }
        } catch (IOException exception) {
            throw new SQLException("Could not create backups before YAML migration.", exception);
        }
        databaseStore.saveProfiles(yamlProfiles.values());
        databaseActive = true;
        storageBackend = databaseStore.getType();
        profiles.putAll(databaseStore.loadProfiles());
        return yamlProfiles.size();
    }

    /**
     * Throws instead of returning null when there is no store or it is not SQLite.
     */
    public File backupDatabase() throws IOException {
        if (databaseStore == null || !databaseStore.isSqlite()) {
            throw new IOException("Only SQLite database file backups are supported by this command.");
        }
        return plugin.getBackupManager().backupFile("database", databaseStore.getSqliteFile());
    }

    /**
     * Returns silently when the database is not active; SQL errors are logged rather than thrown,
     * so callers cannot tell whether the row was written.
     */
    public void logAdminAction(String source, String actor, String action, String target, String result) {
        if (!databaseActive || databaseStore == null) return;
        try {
            databaseStore.insertAdminAction(source, actor, action, target, result);
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not write admin action to database: " + exception.getMessage());
        }
    }

    /**
     * -1 has the same meaning as in getDatabaseProfileCount.
     */
    public int getDatabaseAdminActionCount() {
        if (!databaseActive || databaseStore == null) return -1;
        try {
            return databaseStore.countAdminActions();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not count database admin actions: " + exception.getMessage());
            return -1;
        }
    }


    /**
     * These status getters check only for a store, not databaseActive, so after a fallback they
     * still report from the store that failed to start; with no store they return 0, 0 and "-".
     */
    public int getDatabaseSchemaVersion() {
        return databaseStore == null ? 0 : databaseStore.getSchemaVersion();
    }

    public long getLastDatabaseMigrationAt() {
        return databaseStore == null ? 0L : databaseStore.getLastMigrationAt();
    }

    public String getDatabaseLocation() {
        return databaseStore == null ? "-" : databaseStore.publicLocation();
    }

    /**
     * Throws only when no store was ever created; otherwise it delegates even while databaseActive
     * is false, as vacuumDatabase does.
     */
    public String healthCheckDatabase() throws SQLException {
        if (databaseStore == null) {
            throw new SQLException("Database storage is not active.");
        }
        return databaseStore.healthCheck();
    }

    public void vacuumDatabase() throws SQLException {
        if (databaseStore == null) {
            throw new SQLException("Database storage is not active.");
        }
        databaseStore.vacuumSqlite();
    }


    public boolean hasProfile(UUID uuid) {
        return profiles.containsKey(uuid);
    }

    public PlayerProfile getProfile(UUID uuid) {
        return profiles.get(uuid);
    }

    /**
     * The name is used only on creation; an existing profile keeps its stored name. A new profile
     * starts with every timestamp at the current time and platform "Bukkit", and it lives only in
     * memory until saveAll runs.
     */
    public PlayerProfile getOrCreateProfile(UUID uuid, String name) {
        PlayerProfile profile = profiles.get(uuid);
        if (profile != null) {
            return profile;
        }

        long now = System.currentTimeMillis();
        profile = new PlayerProfile(uuid, name, now, now, "Bukkit", false, false, false, 0L, 0L, 0, now, now);
        profiles.put(uuid, profile);
        return profile;
    }

    /**
     * Tries the input as a UUID first; a UUID-shaped input with no matching profile still falls
     * through to a case-insensitive name scan, where the first match in map order wins. Null or
     * blank input returns null.
     */
    public PlayerProfile findProfile(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        try {
            UUID uuid = UUID.fromString(input);
            PlayerProfile byUuid = profiles.get(uuid);
            if (byUuid != null) {
                return byUuid;
            }
        } catch (IllegalArgumentException ignored) {
            // Name lookup below.
        }

        for (PlayerProfile profile : profiles.values()) {
            if (profile.getLastKnownName() != null && profile.getLastKnownName().equalsIgnoreCase(input)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Read-only view backed by the map: it reflects later additions, and the profiles it returns
     * remain mutable.
     */
    public Collection<PlayerProfile> getProfiles() {
        return Collections.unmodifiableCollection(profiles.values());
    }

    /**
     * Skips null or blank names; two profiles sharing a name both add it.
     */
    public List<String> getKnownPlayerNames() {
        List<String> names = new ArrayList<>();
        for (PlayerProfile profile : profiles.values()) {
            if (profile.getLastKnownName() != null && !profile.getLastKnownName().isBlank()) {
                names.add(profile.getLastKnownName());
            }
        }
        return names;
    }

    /**
     * Creates the data folder when missing, then writes a players.yml holding only an empty
     * players section if none exists; failures are logged, not thrown.
     */
    private void ensureFileExists() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
        }
        if (playersFile.exists()) {
            return;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        configuration.createSection("players");
        try {
            configuration.save(playersFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not create players.yml: " + exception.getMessage());
        }
    }

    /**
     * Moves the unreadable file to players.yml.broken- plus a yyyyMMdd-HHmmss stamp in the system
     * time zone, so two failures in the same second replace the earlier backup. ensureFileExists
     * then writes an empty replacement; when the file was already missing, this method returns
     * without doing either.
     */
    private void backupBrokenFile() {
        if (!playersFile.exists()) {
            return;
        }
        File backup = new File(playersFile.getParentFile(), "players.yml.broken-"
                + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(Instant.now().atZone(ZoneId.systemDefault())));
        try {
            Files.move(playersFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up invalid players.yml: " + exception.getMessage());
        }
        ensureFileExists();
    }
}
