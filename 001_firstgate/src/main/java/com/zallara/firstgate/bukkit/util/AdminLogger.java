/*
 * Appends one line per admin action to logs/admin-actions.log in the plugin data folder and
 * mirrors the same fields to the player data manager. Two convenience overloads tag the source as
 * COMMAND with result "success", or as WEB with the caller's result. Failures to create or write
 * the file are logged as warnings and never thrown.
 */
package com.zallara.firstgate.bukkit.util;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class AdminLogger {
    /**
     * Local wall-clock time at one-second precision, with no zone in the output.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final FirstGateBukkitPlugin plugin;
    private final Path logFile;

    public AdminLogger(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
        Path logsFolder = plugin.getDataFolder().toPath().resolve("logs");
        this.logFile = logsFolder.resolve("admin-actions.log");
        // A failure here does not stop construction; later writes still try, and CREATE can make
        // the file then.
        try {
            Files.createDirectories(logsFolder);
            if (Files.notExists(logFile)) {
                Files.createFile(logFile);
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not create admin-actions.log: " + exception.getMessage());
        }
    }

    public void logAction(String admin, String action, String target) {
        logAction("COMMAND", admin, action, target, "success");
    }

    public void logWebAction(String admin, String action, String target, String result) {
        logAction("WEB", admin, action, target, result);
    }

    public void logAction(String source, String admin, String action, String target, String result) {
        // Blank or null fields get defaults, so logAction(null, "reset", null) writes "[time]
        // [COMMAND] [CONSOLE] reset - success". A null action is not defaulted, so String.format
        // prints "null".
        String actor = admin == null || admin.isBlank() ? "CONSOLE" : admin;
        String subject = target == null || target.isBlank() ? "-" : target;
        String cleanSource = source == null || source.isBlank() ? "COMMAND" : source.toUpperCase(Locale.ROOT);
        String cleanResult = result == null || result.isBlank() ? "success" : result;
        String line = String.format("[%s] [%s] [%s] %s %s %s%n",
            FORMATTER.format(LocalDateTime.now()),
            cleanSource,
            actor,
            action,
            subject,
            cleanResult
        );
        try {
            // CREATE plus APPEND rebuilds the file if it was removed after startup and never
            // truncates existing lines.
            Files.writeString(logFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not write admin action log: " + exception.getMessage());
        }

        // The guard lets this method run while getPlayerDataManager still returns null, in which
        // case only the file gets the entry.
        if (plugin.getPlayerDataManager() != null) {
            plugin.getPlayerDataManager().logAdminAction(cleanSource, actor, action, subject, cleanResult);
        }
    }
}
