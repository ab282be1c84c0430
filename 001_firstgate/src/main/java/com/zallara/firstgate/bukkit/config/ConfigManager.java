/*
 * Wraps the plugin's Bukkit config, keeping it at schema version 6, and gives typed reads with
 * defaults. Both construction and reload run the same sequence: an older config is backed up and
 * its storage keys are migrated, defaults are copied in, version 6 is stamped, and the file is
 * saved. The migration runs only when the stored version is below 6 and config.yml exists on disk.
 * Two getters clamp protection timings to minimum values.
 */
package com.zallara.firstgate.bukkit.config;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigManager {
    private static final int CONFIG_VERSION = 6;

    private final FirstGateBukkitPlugin plugin;

    public ConfigManager(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
        // The version is stamped after migrateIfNeeded whatever that method did, so the next load
        // reads version 6 and skips migration.
        migrateIfNeeded();
        plugin.getConfig().options().copyDefaults(true);
        plugin.getConfig().set("config-version", CONFIG_VERSION);
        plugin.saveConfig();
    }

    public void reload() {
        // Bukkit replaces its config object on reload, so callers should go through config() each
        // time rather than keep an old FileConfiguration.
        plugin.reloadConfig();
        migrateIfNeeded();
        plugin.getConfig().options().copyDefaults(true);
        plugin.getConfig().set("config-version", CONFIG_VERSION);
        plugin.saveConfig();
    }

    public FileConfiguration config() {
        return plugin.getConfig();
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return config().getBoolean(path, defaultValue);
    }

    public int getInt(String path, int defaultValue) {
        return config().getInt(path, defaultValue);
    }

    public String getString(String path, String defaultValue) {
        return config().getString(path, defaultValue);
    }

    public List<String> getStringList(String path) {
        List<String> values = config().getStringList(path);
        // A missing path yields an empty list rather than null.
        return values == null ? Collections.emptyList() : values;
    }

    public Duration getProtectionDuration() {
        // Clamped to at least one minute: a configured 0 or -3 becomes 1 minute, and a missing key
        // gives 5.
        int minutes = Math.max(1, getInt("protection.duration-minutes", 5));
        return Duration.ofMinutes(minutes);
    }

    public int getReminderIntervalSeconds() {
        // Values below 5 are raised to 5: a configured 3 becomes 5, and a missing key gives 30.
        return Math.max(5, getInt("protection.reminder-interval-seconds", 30));
    }

    private void migrateIfNeeded() {
        // A config with no version key counts as version 1 and therefore goes through migration.
        int version = plugin.getConfig().getInt("config-version", 1);
        if (version >= CONFIG_VERSION) {
            return;
        }

        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            return;
        }

        try {
            File backupFolder = new File(plugin.getDataFolder(), "backups");
            if (!backupFolder.exists() && !backupFolder.mkdirs()) {
                plugin.getLogger().warning("Could not create backups folder for config migration.");
                return;
            }
            // The millisecond timestamp keeps each backup name distinct, so repeated migrations do
            // not overwrite one another.
            File backup = new File(backupFolder, "config-pre-v6-" + System.currentTimeMillis() + ".yml");
            Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Key migration runs only after the backup copy succeeds; if the folder cannot be
            // created or the copy throws, the old keys stay where they are.
            migrateStoragePaths();
            plugin.getLogger().info("Backed up old FirstGate config before v6 migration: " + backup.getName());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up config.yml before migration: " + exception.getMessage());
        }
    }

    private void migrateStoragePaths() {
        // contains with true ignores default values, so a key that exists only in the bundled
        // defaults does not block the copy. The old key is checked including defaults.
        if (!plugin.getConfig().contains("storage.sqlite.file", true)
                && plugin.getConfig().contains("storage.database.sqlite.file")) {
            plugin.getConfig().set("storage.sqlite.file", plugin.getConfig().getString("storage.database.sqlite.file", "firstgate.db"));
        }
        // The six mysql keys are copied only when the old remote host is present and no new host
        // is set; the other five fall back to the literals shown if their old keys are absent.
        if (!plugin.getConfig().contains("storage.mysql.host", true)
                && plugin.getConfig().contains("storage.database.remote.host")) {
            plugin.getConfig().set("storage.mysql.host", plugin.getConfig().getString("storage.database.remote.host", "localhost"));
            plugin.getConfig().set("storage.mysql.port", plugin.getConfig().getInt("storage.database.remote.port", 3306));
            plugin.getConfig().set("storage.mysql.database", plugin.getConfig().getString("storage.database.remote.database", "firstgate"));
            plugin.getConfig().set("storage.mysql.username", plugin.getConfig().getString("storage.database.remote.username", "root"));
            plugin.getConfig().set("storage.mysql.password", plugin.getConfig().getString("storage.database.remote.password", ""));
            plugin.getConfig().set("storage.mysql.use-ssl", plugin.getConfig().getBoolean("storage.database.remote.use-ssl", false));
        }
    }
}
