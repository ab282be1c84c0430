/*
 * Copies config.yml, web.yml and players.yml from the data folder into a backups folder, naming
 * each copy prefix-timestamp plus the source's extension. It can also restore the newest config
 * backup over config.yml. Backups are found by name prefix and a .yml suffix. They are ranked by
 * file modification time, not by the timestamp in the name.
 */
package com.zallara.firstgate.bukkit.util;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

public final class BackupManager {
    /**
     * Names have one-second resolution, so two backups with the same prefix in the same second
     * share a name, and the later copy replaces the earlier.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

    private final FirstGateBukkitPlugin plugin;
    private final File backupsFolder;

    public BackupManager(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
        this.backupsFolder = new File(plugin.getDataFolder(), "backups");
        // The constructor only warns here; backupFile tries again to create the folder and throws
        // if it still cannot.
        if (!backupsFolder.exists() && !backupsFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create backups folder.");
        }
    }

    public File backupConfig() throws IOException {
        return backupFile("config", new File(plugin.getDataFolder(), "config.yml"));
    }

    public File backupWeb() throws IOException {
        return backupFile("web", new File(plugin.getDataFolder(), "web.yml"));
    }

    public File backupPlayers() throws IOException {
        return backupFile("players", new File(plugin.getDataFolder(), "players.yml"));
    }

    public File backupFile(String prefix, File source) throws IOException {
        // A missing source or a directory is refused with an IOException before any copy is made.
        if (source == null || !source.exists() || !source.isFile()) {
            throw new IOException("Source file does not exist.");
        }
        if (!backupsFolder.exists() && !backupsFolder.mkdirs()) {
            throw new IOException("Could not create backups folder.");
        }

        // The extension runs from the last dot and includes it, so "config.yml" gives ".yml" and a
        // name without a dot gives none.
        String extension = source.getName().contains(".") ? source.getName().substring(source.getName().lastIndexOf('.')) : "";
        File backupFile = new File(backupsFolder, prefix + "-" + FORMATTER.format(LocalDateTime.now()) + extension);
        Files.copy(source.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return backupFile;
    }

    public Optional<File> findLatestBackup(String prefix) {
        // Matching prefix plus "-" keeps "config" from picking up a file such as "configx-...".
        // listFiles returns null if the folder is missing or unreadable.
        File[] files = backupsFolder.listFiles((dir, name) -> name.startsWith(prefix + "-") && name.endsWith(".yml"));
        if (files == null || files.length == 0) {
            return Optional.empty();
        }

        // Directories are dropped, and the file with the largest lastModified wins.
        return Arrays.stream(files)
            .filter(File::isFile)
            .max(Comparator.comparingLong(File::lastModified));
    }

    /**
     * The newest config backup overwrites config.yml on disk, and the backup file, not the target,
     * is returned. This method only copies the file.
     */
    public File restoreLatestConfig() throws IOException {
        File latest = findLatestBackup("config")
            .orElseThrow(() -> new IOException("No config backup exists."));
        File target = new File(plugin.getDataFolder(), "config.yml");
        Files.copy(latest.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return latest;
    }
}
