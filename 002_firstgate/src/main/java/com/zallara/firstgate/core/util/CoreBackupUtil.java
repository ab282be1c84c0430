/*
 * Copies a file into a backups folder, creating the folder if needed, under a name built from a
 * caller-chosen prefix and the current local time to the second, and returns the new path.
 */
package com.zallara.firstgate.core.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Creates timestamped backups of configuration files.
 */
public final class CoreBackupUtil {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

    private CoreBackupUtil() {
    }

    public static Path backup(Path source, Path backupsFolder, String prefix) throws IOException {
        Files.createDirectories(backupsFolder);
        // The name always ends in .yml whatever the source is, for example prefix config gives
        // config-<time>.yml.
        Path target = backupsFolder.resolve(prefix + "-" + FORMATTER.format(LocalDateTime.now()) + ".yml");
        // Two backups with the same prefix in the same second share a name, so the later copy
        // overwrites the earlier.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }
}
