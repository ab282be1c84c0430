/*
 * Serves the JSON API behind the web panel. handle splits the request path and picks a handler
 * from the second segment. Each handler checks the HTTP method, reads or changes plugin state
 * through the plugin's managers, and builds its reply with ok, message or error. Writes usually
 * back up the affected file first, set config values, save, reload the matching manager, and then
 * record the action through the admin logger. Bad input is signalled by throwing
 * IllegalArgumentException, which handle turns into a 400 reply. The helpers at the end coerce
 * loosely typed JSON values into clamped ints, booleans, strings and lists.
 */
package com.zallara.firstgate.bukkit.web;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;
import com.zallara.firstgate.bukkit.data.PlayerProfile;
import com.zallara.firstgate.bukkit.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds no state of its own beyond the plugin reference, so every request reads the managers
 * afresh and sees any change made by an earlier request.
 */
public final class ApiController {
    /**
     * Entry point to every manager, config file and data folder the handlers touch.
     */
    private final FirstGateBukkitPlugin plugin;

public ApiController(FirstGateBukkitPlugin plugin) {
this.plugin = plugin;
}

/**
 * Dispatches on the second path segment, so for the segments [api, players, <uuid>, protect] the
 * third and fourth segments are left to handlePlayers. A path with fewer than two segments, or one
 * that does not start with "api", gets 404 before any handler runs.
 */
public WebResponse handle(WebRequest request) {
try {
    List<String> segments = request.pathSegments();
    if (segments.size() < 2 || !"api".equals(segments.get(0))) return error(404, "Unknown API endpoint.");
    return switch (segments.get(1)) {
        case "status" -> handleStatus(request);
        case "players" -> handlePlayers(request, segments);
        case "rules" -> handleRules(request);
        case "starter-kit" -> handleStarterKit(request);
        case "spawns" -> handleSpawns(request, segments);
        case "protection" -> handleProtection(request, segments);
        case "config" -> handleConfig(request, segments);
        case "logs" -> handleLogs(request, segments);
        case "database" -> handleDatabase(request, segments);
        case "plugin" -> handlePlugin(request, segments);
        case "settings" -> handleSettings(request);
        case "web" -> handleWeb(request, segments);
        case "online-players" -> ok(onlinePlayers());
        default -> error(404, "Unknown API endpoint.");
    };
} catch (IllegalArgumentException exception) {
    return error(400, exception.getMessage());
} catch (Exception exception) {
    plugin.getLogger().warning("Web API request failed: " + exception.getMessage());
    return error(500, "Request failed. Check the server console for details.");
}
}

/**
 * Builds the dashboard snapshot. Counts are taken over a copied list of profiles, so the several
 * stream passes below all see the same set.
 */
private WebResponse handleStatus(WebRequest request) {
requireMethod(request, "GET");
long now = System.currentTimeMillis();
List<PlayerProfile> profiles = new ArrayList<>(plugin.getPlayerDataManager().getProfiles());
long completed = profiles.stream().filter(PlayerProfile::isCompleted).count();
long rulesAccepted = profiles.stream().filter(PlayerProfile::isRulesAccepted).count();
long kitsGiven = profiles.stream().filter(PlayerProfile::isStarterKitReceived).count();
// A profile counts as protected only while its protectedUntil timestamp lies after the single
// "now" taken above, so the counts within one reply agree with each other.
long protectedPlayers = profiles.stream().filter(profile -> profile.getProtectedUntil() > now).count();
// The six newest first joins, by descending firstJoin timestamp.
List<Map<String, Object>> recentJoins = profiles.stream().sorted(Comparator.comparingLong(PlayerProfile::getFirstJoin).reversed()).limit(6).map(this::profileSummary).toList();
// Only profiles that accepted the rules, ordered by their completion timestamp, newest first, with
// at most six kept.
List<Map<String, Object>> recentAccepts = profiles.stream().filter(PlayerProfile::isRulesAccepted).sorted(Comparator.comparingLong(PlayerProfile::getCompletedAt).reversed()).limit(6).map(this::profileSummary).toList();
// Passing a null filter gives the last 8 log lines unfiltered. The "protect" filter is a
// case-insensitive substring match, so it also picks up "unprotect player" lines. The pending
// count is clamped at zero.
return ok(object(
    "pluginName", plugin.getDescription().getName(), "pluginVersion", plugin.getDescription().getVersion(),
    "platform", Bukkit.getName(), "featureSupport", List.of("Inventory Rules GUI", "Chat Rules", "Starter Kit", "Protection", "Web Panel", "Spawn Teleport", "Bukkit Permissions", "Actionbar", "Title Messages", "Sound Messages"),
    "serverVersion", Bukkit.getName() + " " + Bukkit.getVersion(),
    "storageBackend", plugin.getPlayerDataManager().getStorageBackend(),
    "databaseActive", plugin.getPlayerDataManager().isDatabaseActive(),
    "databaseProfiles", plugin.getPlayerDataManager().getDatabaseProfileCount(),
    "databaseSchemaVersion", plugin.getPlayerDataManager().getDatabaseSchemaVersion(),
    "databaseAdminActions", plugin.getPlayerDataManager().getDatabaseAdminActionCount(),
    "onlinePlayers", Bukkit.getOnlinePlayers().size(),
    "totalPlayers", profiles.size(), "completed", completed, "pending", Math.max(0, profiles.size() - completed),
    "protected", protectedPlayers, "rulesAccepted", rulesAccepted, "starterKitsGiven", kitsGiven,
    "tutorialSpawn", spawnStatus("spawns.tutorial"), "mainSpawn", spawnStatus("spawns.main"),
    "webRunning", plugin.getWebServerManager().isRunning(),
    "webUrl", plugin.getWebServerManager().getUrl(),
    "webUptime", TimeUtil.formatDurationMillis(plugin.getWebServerManager().getUptimeMillis()),
    "recentJoins", recentJoins, "recentAccepts", recentAccepts,
    "recentAdminActions", readLogLines(null, 8), "recentProtectionChanges", readLogLines("protect", 8)
));
}

/**
 * With exactly two segments this lists every profile, sorted by lowercased display name. With
 * three it returns one profile's details. With four it runs a POST action named by the fourth
 * segment against that profile.
 */
private WebResponse handlePlayers(WebRequest request, List<String> segments) {
if (segments.size() == 2) {
    requireMethod(request, "GET");
    List<Map<String, Object>> players = plugin.getPlayerDataManager().getProfiles().stream()
        .sorted(Comparator.comparing(profile -> safeName(profile).toLowerCase(Locale.ROOT))).map(this::profileSummary).toList();
    return ok(object("players", players, "onlinePlayers", onlinePlayers()));
}
// An invalid UUID throws and becomes a 400. A valid UUID with no stored profile for an offline
// player gives a 404.
PlayerProfile profile = profileByUuid(segments.get(2));
if (profile == null) return error(404, "Player profile not found.");
if (segments.size() == 3) { requireMethod(request, "GET"); return ok(profileDetails(profile)); }
requireMethod(request, "POST"); String action = segments.get(3);
return switch (action) {
    case "complete" -> completeProfile(profile);
    case "reset" -> resetProfile(profile);
    case "protect" -> protectProfile(profile, request);
    case "unprotect" -> unprotectProfile(profile);
    case "send-rules" -> sendRules(profile);
    case "give-kit" -> giveKit(profile);
    case "teleport-tutorial" -> teleport(profile, true);
    case "teleport-main" -> teleport(profile, false);
    default -> error(404, "Unknown player action.");
};
}

/**
 * The true flag is passed straight to the onboarding service, and all profiles are saved at once
 * afterwards so the change is written to storage.
 */
private WebResponse completeProfile(PlayerProfile profile) {
plugin.getOnboardingService().markCompleted(profile, true);
plugin.getPlayerDataManager().saveAll();
plugin.getAdminLogger().logWebAction("web", "complete onboarding", target(profile), "success");
return message("Player marked complete.");
}

/**
 * The current protection.enabled value, defaulting to true, is handed to the reset so the service
 * can decide whether to re-protect the player.
 */
private WebResponse resetProfile(PlayerProfile profile) {
plugin.getOnboardingService().resetProfile(profile, plugin.getConfigManager().getBoolean("protection.enabled", true));
plugin.getPlayerDataManager().saveAll();
plugin.getAdminLogger().logWebAction("web", "reset onboarding", target(profile), "success");
return message("Player onboarding reset.");
}

/**
 * The body's minutes value is clamped to 1..10080 and defaults to 5. For example {"minutes":
 * 99999} gives 10080, and {"minutes": "abc"} gives 5.
 */
private WebResponse protectProfile(PlayerProfile profile, WebRequest request) {
Map<String, Object> body = bodyObject(request);
int minutes = clampInt(body.get("minutes"), 5, 1, 10080);
// An online player goes through the Player overload of protect. Otherwise the UUID overload is
// used, so offline profiles can be protected as well.
Player online = Bukkit.getPlayer(profile.getUuid());
if (online != null) plugin.getProtectionManager().protect(online, Duration.ofMinutes(minutes));
else plugin.getProtectionManager().protect(profile.getUuid(), Duration.ofMinutes(minutes));
plugin.getAdminLogger().logWebAction("web", "protect player", target(profile), "success");
return message("Player protected for " + minutes + " minute(s).");
}

/**
 * Protection is cleared by UUID whether or not the player is online. The protection-ended message
 * is sent only when the player is online to receive it.
 */
private WebResponse unprotectProfile(PlayerProfile profile) {
plugin.getProtectionManager().unprotect(profile.getUuid());
Player online = Bukkit.getPlayer(profile.getUuid());
if (online != null) plugin.getMessageUtil().send(online, "messages.protection-ended");
plugin.getAdminLogger().logWebAction("web", "unprotect player", target(profile), "success");
return message("Protection removed.");
}

/**
 * Opening an inventory GUI needs a live Player, so offline targets get 409 Conflict rather than
 * 404.
 */
private WebResponse sendRules(PlayerProfile profile) {
Player online = Bukkit.getPlayer(profile.getUuid());
if (online == null) return error(409, "Player must be online to open the rules GUI.");
plugin.getRulesGui().open(online);
plugin.getAdminLogger().logWebAction("web", "send rules", target(profile), "success");
return message("Rules GUI opened.");
}

/**
 * Both the online check and the already-received flag are tested before any item is handed out, so
 * repeating the call cannot give a second kit.
 */
private WebResponse giveKit(PlayerProfile profile) {
Player online = Bukkit.getPlayer(profile.getUuid());
if (online == null) return error(409, "Player must be online to receive a starter kit.");
if (profile.isStarterKitReceived()) return error(409, "Starter kit has already been marked as received.");
// The data is saved and the action logged even when gave is false, and the log result then records
// "no valid items".
boolean gave = plugin.getStarterKitManager().giveStarterKit(online, profile);
plugin.getPlayerDataManager().saveAll();
plugin.getAdminLogger().logWebAction("web", "give starter kit", target(profile), gave ? "success" : "no valid items");
return message(gave ? "Starter kit given." : "No valid starter kit items were configured.");
}

/**
 * One method serves both spawn targets, chosen by the flag. Failed teleports are still logged,
 * with the result "failed".
 */
private WebResponse teleport(PlayerProfile profile, boolean tutorial) {
Player online = Bukkit.getPlayer(profile.getUuid());
if (online == null) return error(409, "Player must be online to teleport.");
boolean success = tutorial ? plugin.getSpawnManager().teleportToTutorial(online) : plugin.getSpawnManager().teleportToMainSpawn(online);
plugin.getAdminLogger().logWebAction("web", tutorial ? "teleport tutorial" : "teleport main spawn", target(profile), success ? "success" : "failed");
return success ? message("Player teleported.") : error(409, "Teleport failed. Check spawn configuration.");
}

/**
 * GET returns the current rules GUI texts with fallback defaults. Any other method must be POST
 * and replaces all four values at once.
 */
private WebResponse handleRules(WebRequest request) throws IOException {
if ("GET".equals(request.method())) {
    return ok(object(
        "guiTitle", plugin.getConfigManager().getString("rules.gui-title", "<green>Server Rules"),
        "acceptButtonName", plugin.getConfigManager().getString("rules.accept-button-name", "<green>Accept Rules"),
        "closeButtonName", plugin.getConfigManager().getString("rules.close-button-name", "<red>Close"),
        "rules", plugin.getConfigManager().getStringList("rules.rules"), "onlinePlayers", onlinePlayers()
    ));
}
requireMethod(request, "POST");
Map<String, Object> body = bodyObject(request);
List<String> rules = stringList(body.get("rules"));
// An empty or missing rules list is rejected before the backup, so a bad request leaves no backup
// file and no config change.
if (rules.isEmpty()) return error(400, "At least one rule is required.");
plugin.getBackupManager().backupConfig();
// Each text field missing from the body falls back to its fixed default rather than keeping its
// current value.
plugin.getConfig().set("rules.gui-title", stringValue(body.get("guiTitle"), "<green>Server Rules"));
plugin.getConfig().set("rules.accept-button-name", stringValue(body.get("acceptButtonName"), "<green>Accept Rules"));
plugin.getConfig().set("rules.close-button-name", stringValue(body.get("closeButtonName"), "<red>Close"));
// The config manager is reloaded after saving so later reads through getConfigManager see the new
// rules.
plugin.getConfig().set("rules.rules", rules); plugin.saveConfig(); plugin.getConfigManager().reload();
plugin.getAdminLogger().logWebAction("web", "save rules", "config.yml", "success");
return message("Rules saved.");
}

/**
 * GET returns the raw item maps from config. POST replaces the whole item list after starterItems
 * has checked every entry.
 */
private WebResponse handleStarterKit(WebRequest request) throws IOException {
if ("GET".equals(request.method())) {
    return ok(object("enabled", plugin.getConfigManager().getBoolean("starter-kit.enabled", true), "items", plugin.getConfig().getMapList("starter-kit.items"), "onlinePlayers", onlinePlayers()));
}
requireMethod(request, "POST");
Map<String, Object> body = bodyObject(request);
// Parsing runs before the backup, so an invalid material or a non-list value throws and nothing is
// backed up or written.
List<Map<String, Object>> items = starterItems(body.get("items"));
plugin.getBackupManager().backupConfig();
plugin.getConfig().set("starter-kit.enabled", booleanValue(body.get("enabled"), true));
plugin.getConfig().set("starter-kit.items", items); plugin.saveConfig(); plugin.getConfigManager().reload();
plugin.getAdminLogger().logWebAction("web", "save starter kit", "config.yml", "success");
return message("Starter kit saved.");
}

/**
 * With exactly two segments this is a GET of both spawn statuses. Longer paths are POST actions
 * shaped as /api/spawns/<tutorial|main>/<clear|set-from-player|teleport>.
 */
private WebResponse handleSpawns(WebRequest request, List<String> segments) {
if (segments.size() == 2) {
    requireMethod(request, "GET");
    return ok(object("tutorial", spawnStatus("spawns.tutorial"), "main", spawnStatus("spawns.main"), "onlinePlayers", onlinePlayers()));
}
requireMethod(request, "POST");
if (segments.size() < 4) return error(404, "Unknown spawn action.");
String spawn = segments.get(2); String action = segments.get(3);
// An unknown spawn name throws, which handle turns into a 400 rather than a 404.
String path = switch (spawn) { case "tutorial" -> "spawns.tutorial"; case "main" -> "spawns.main"; default -> throw new IllegalArgumentException("Unknown spawn."); };
// Clearing needs no body or player. It removes the whole section at the spawn path, so spawnStatus
// then reports "missing".
if ("clear".equals(action)) {
    plugin.getConfig().set(path, null); plugin.saveConfig(); plugin.getConfigManager().reload();
    plugin.getAdminLogger().logWebAction("web", "clear " + spawn + " spawn", "config.yml", "success");
    return message("Spawn cleared.");
}
Map<String, Object> body = bodyObject(request);
// The player field may be an exact online name or a UUID string. Offline players get 404 for both
// set-from-player and teleport.
Player player = onlinePlayer(stringValue(body.get("player"), ""));
if (player == null) return error(404, "Online player not found.");
if ("set-from-player".equals(action)) {
    if ("tutorial".equals(spawn)) plugin.getSpawnManager().setTutorialSpawn(player.getLocation()); else plugin.getSpawnManager().setMainSpawn(player.getLocation());
    plugin.getAdminLogger().logWebAction("web", "set " + spawn + " spawn", player.getName(), "success");
    return message("Spawn set from " + player.getName() + ".");
}
if ("teleport".equals(action)) {
    boolean success = "tutorial".equals(spawn) ? plugin.getSpawnManager().teleportToTutorial(player) : plugin.getSpawnManager().teleportToMainSpawn(player);
    return success ? message("Player teleported.") : error(409, "Teleport failed.");
}
return error(404, "Unknown spawn action.");
}

/**
 * GET is served only for /api/protection or /api/protection/status. A GET on any other sub-path
 * falls through to requireMethod and fails with 400 "Expected POST request."
 */
private WebResponse handleProtection(WebRequest request, List<String> segments) throws IOException {
if ("GET".equals(request.method()) && (segments.size() == 2 || (segments.size() >= 3 && "status".equals(segments.get(2))))) {
    long now = System.currentTimeMillis();
    List<Map<String, Object>> protectedPlayers = plugin.getPlayerDataManager().getProfiles().stream().filter(profile -> profile.getProtectedUntil() > now).map(this::profileSummary).toList();
    return ok(object("settings", protectionSettings(), "protectedPlayers", protectedPlayers, "onlinePlayers", onlinePlayers()));
}
requireMethod(request, "POST");
// Boolean flags go through setConfigBoolean, so a flag missing from the body keeps its current
// value. durationMinutes and reminderIntervalSeconds are always written, with defaults 5 and 30
// when missing.
if (segments.size() >= 3 && "settings".equals(segments.get(2))) {
    Map<String, Object> body = bodyObject(request);
    plugin.getBackupManager().backupConfig();
    setConfigBoolean("protection.enabled", body.get("enabled"));
    plugin.getConfig().set("protection.duration-minutes", clampInt(body.get("durationMinutes"), 5, 1, 10080));
    setConfigBoolean("protection.block-pvp-damage-to-protected-player", body.get("blockPvpDamageToProtectedPlayer"));
    setConfigBoolean("protection.block-mob-damage-to-protected-player", body.get("blockMobDamageToProtectedPlayer"));
    setConfigBoolean("protection.block-protected-player-pvp-attacks", body.get("blockProtectedPlayerPvpAttacks"));
    setConfigBoolean("protection.block-fall-damage", body.get("blockFallDamage"));
    setConfigBoolean("protection.block-fire-damage", body.get("blockFireDamage"));
    setConfigBoolean("protection.block-lava-damage", body.get("blockLavaDamage"));
    setConfigBoolean("protection.reminder-enabled", body.get("reminderEnabled"));
    plugin.getConfig().set("protection.reminder-interval-seconds", clampInt(body.get("reminderIntervalSeconds"), 30, 5, 86400));
    // startTasks is called after the reload so it sees the saved settings.
    plugin.saveConfig(); plugin.getConfigManager().reload(); plugin.getProtectionManager().startTasks();
    plugin.getAdminLogger().logWebAction("web", "save protection settings", "config.yml", "success");
    return message("Protection settings saved.");
}
// Protecting by this path needs the player to be online. Unprotecting below also accepts a stored
// profile found by name or UUID.
if (segments.size() >= 3 && "protect".equals(segments.get(2))) {
    Map<String, Object> body = bodyObject(request);
    Player player = onlinePlayer(stringValue(body.get("player"), ""));
    if (player == null) return error(404, "Online player not found.");
    int minutes = clampInt(body.get("minutes"), 5, 1, 10080);
    plugin.getProtectionManager().protect(player, Duration.ofMinutes(minutes));
    plugin.getAdminLogger().logWebAction("web", "protect player", player.getName(), "success");
    return message("Player protected.");
}
if (segments.size() >= 3 && "unprotect".equals(segments.get(2))) {
    Map<String, Object> body = bodyObject(request);
    PlayerProfile profile = profileFromInput(stringValue(body.get("player"), ""));
    if (profile == null) return error(404, "Player not found.");
    plugin.getProtectionManager().unprotect(profile.getUuid());
    plugin.getAdminLogger().logWebAction("web", "unprotect player", target(profile), "success");
    return message("Protection removed.");
}
return error(404, "Unknown protection action.");
}

/**
 * The raw text is returned, downloaded and saved only while raw editing is enabled.
 */
private WebResponse handleConfig(WebRequest request, List<String> segments) throws IOException, InvalidConfigurationException {
    // Every branch of this method uses the same config.yml in the plugin data folder.
    File configFile = new File(plugin.getDataFolder(), "config.yml");
    if ("GET".equals(request.method()) && (segments.size() == 2 || (segments.size() >= 3 && "status".equals(segments.get(2))))) {
        return ok(object("rawAllowed", plugin.getWebConfigManager().isRawConfigEditorAllowed(), "raw", plugin.getWebConfigManager().isRawConfigEditorAllowed() ? Files.readString(configFile.toPath(), StandardCharsets.UTF_8) : ""));
    }
    if (segments.size() >= 3 && "download".equals(segments.get(2)) && "GET".equals(request.method())) {
        if (!plugin.getWebConfigManager().isRawConfigEditorAllowed()) return error(403, "Config download is disabled.");
        // The attachment header makes the browser save the bytes as config.yml instead of showing
        // them.
        return WebResponse.bytes(200, "application/x-yaml; charset=utf-8", Files.readAllBytes(configFile.toPath())).header("Content-Disposition", "attachment; filename=\"config.yml\"");
    }
    requireMethod(request, "POST");
    // A POST to /api/config itself is the raw editor save, gated by the same flag as the raw read.
    if (segments.size() == 2) {
        if (!plugin.getWebConfigManager().isRawConfigEditorAllowed()) return error(403, "Raw config editor is disabled.");
        String raw = stringValue(bodyObject(request).get("raw"), "");
        YamlConfiguration validation = new YamlConfiguration();
        // The text is parsed into a throwaway configuration first. Invalid YAML throws before the
        // backup and the write, so the file on disk is left unchanged.
        validation.loadFromString(raw);
        plugin.getBackupManager().backupConfig();
        Files.writeString(configFile.toPath(), raw, StandardCharsets.UTF_8);
        // The raw text is written as sent, not as re-serialized by the validator, so comments and
        // formatting in it are kept.
        plugin.getConfigManager().reload(); plugin.getProtectionManager().startTasks();
        plugin.getAdminLogger().logWebAction("web", "save raw config", "config.yml", "success");
        return message("Config saved.");
    }
    String action = segments.get(2);
    return switch (action) {
        case "reload" -> {
            // Player data is saved before the config reload. After the reload, protection tasks
            // are restarted and configuration checks run against the new values.
            plugin.getPlayerDataManager().saveAll(); plugin.getConfigManager().reload(); plugin.getProtectionManager().startTasks(); plugin.runConfigurationChecks();
            plugin.getAdminLogger().logWebAction("web", "reload config", "config.yml", "success");
            yield message("Config reloaded.");
        }
        // A manual backup returns the created file's name to the client and writes no admin log
        // entry.
        case "backup" -> { File backup = plugin.getBackupManager().backupConfig(); yield message("Config backup created: " + backup.getName()); }
        case "restore-latest" -> {
            // The config manager is reloaded and protection tasks restarted so the restored file
            // takes effect without a plugin reload.
            File restored = plugin.getBackupManager().restoreLatestConfig(); plugin.getConfigManager().reload(); plugin.getProtectionManager().startTasks();
            plugin.getAdminLogger().logWebAction("web", "restore config backup", restored.getName(), "success");
            yield message("Restored " + restored.getName() + ".");
        }
        default -> error(404, "Unknown config action.");
    };
}

/**
 * Download and clear are gated by web.yml flags. A plain GET, on any sub-path other than download,
 * returns up to 300 newest lines filtered by the "filter" query parameter.
 */
private WebResponse handleLogs(WebRequest request, List<String> segments) throws IOException {
    File logFile = new File(plugin.getDataFolder(), "logs/admin-actions.log");
    if (segments.size() >= 3 && "download".equals(segments.get(2)) && "GET".equals(request.method())) {
        if (!plugin.getWebConfigManager().isLogDownloadAllowed()) return error(403, "Log download is disabled.");
        // A missing log file downloads as an empty attachment rather than an error.
        byte[] bytes = logFile.exists() ? Files.readAllBytes(logFile.toPath()) : new byte[0];
        return WebResponse.bytes(200, "text/plain; charset=utf-8", bytes).header("Content-Disposition", "attachment; filename=\"admin-actions.log\"");
    }
    if ("GET".equals(request.method())) return ok(object("lines", readLogLines(request.queryParam("filter"), 300)));
    requireMethod(request, "POST");
    if (segments.size() >= 3 && "clear".equals(segments.get(2))) {
        if (!plugin.getWebConfigManager().isLogClearAllowed()) return error(403, "Log clearing is disabled.");
        // The parent folder is created if needed, so clearing works even before any log has been
        // written.
        if (logFile.getParentFile() != null && !logFile.getParentFile().exists()) logFile.getParentFile().mkdirs();
        Files.writeString(logFile.toPath(), "", StandardCharsets.UTF_8);
        plugin.getAdminLogger().logWebAction("web", "clear admin log", "admin-actions.log", "success");
        return message("Log cleared.");
    }
    return error(404, "Unknown log action.");
}

/**
 * The status GET collects storage figures from the player data manager. A failing health check
 * becomes an "unavailable: ..." string instead of failing the whole reply.
 */
private WebResponse handleDatabase(WebRequest request, List<String> segments) throws IOException {
    if ("GET".equals(request.method()) && (segments.size() == 2 || (segments.size() >= 3 && "status".equals(segments.get(2))))) {
        String health;
        try { health = plugin.getPlayerDataManager().healthCheckDatabase(); }
        catch (Exception exception) { health = "unavailable: " + exception.getMessage(); }
        File yamlFile = new File(plugin.getDataFolder(), "players.yml");
        return ok(object(
            "storageType", plugin.getConfigManager().getString("storage.type", "sqlite"),
            "activeBackend", plugin.getPlayerDataManager().getStorageBackend(),
            "connected", plugin.getPlayerDataManager().isDatabaseActive(),
            "schemaVersion", plugin.getPlayerDataManager().getDatabaseSchemaVersion(),
            "location", plugin.getPlayerDataManager().getDatabaseLocation(),
            "totalPlayers", plugin.getPlayerDataManager().getProfiles().size(),
            "databasePlayers", plugin.getPlayerDataManager().getDatabaseProfileCount(),
            "adminActions", plugin.getPlayerDataManager().getDatabaseAdminActionCount(),
            "lastMigration", plugin.getPlayerDataManager().getLastDatabaseMigrationAt(),
            "lastMigrationText", TimeUtil.formatTimestamp(plugin.getPlayerDataManager().getLastDatabaseMigrationAt()),
            "yamlExists", yamlFile.exists(),
            "health", health
        ));
    }
    requireMethod(request, "POST");
    if (segments.size() < 3) return error(404, "Unknown database action.");
    return switch (segments.get(2)) {
        // Backup failures are not wrapped here, so they reach handle's generic handler and return
        // 500.
        case "backup" -> {
            File backup = plugin.getPlayerDataManager().backupDatabase();
            plugin.getAdminLogger().logWebAction("web", "database backup", backup.getName(), "success");
            yield message("Database backup created: " + backup.getName());
        }
        case "migrate-yaml" -> {
            int migrated;
            // Migration errors are rethrown as IllegalArgumentException so the client gets 400
            // with the cause text instead of the generic 500 message.
            try {
                migrated = plugin.getPlayerDataManager().migrateYamlToDatabase();
                plugin.getPlayerDataManager().saveAll();
            } catch (Exception exception) {
                throw new IllegalArgumentException("Database migration failed: " + exception.getMessage());
            }
            plugin.getAdminLogger().logWebAction("web", "database migrate yaml", "players.yml", "success");
            yield message("Migrated " + migrated + " YAML profile(s) to the database.");
        }
        case "vacuum" -> {
            try {
                // A database backup is taken before the vacuum, inside the same try, so a failed
                // backup stops the vacuum from running.
                plugin.getPlayerDataManager().backupDatabase();
                plugin.getPlayerDataManager().vacuumDatabase();
            } catch (Exception exception) {
                throw new IllegalArgumentException("Database vacuum failed: " + exception.getMessage());
            }
            plugin.getAdminLogger().logWebAction("web", "database vacuum", "firstgate.db", "success");
            yield message("SQLite database vacuum completed.");
        }
        default -> error(404, "Unknown database action.");
    };
}

/**
 * Both actions need POST and a third segment. reload saves player data first, then reloads
 * config.yml and web.yml, restarts protection tasks and reruns configuration checks, in that
 * order.
 */
private WebResponse handlePlugin(WebRequest request, List<String> segments) {
requireMethod(request, "POST");
if (segments.size() < 3) return error(404, "Unknown plugin action.");
return switch (segments.get(2)) {
    case "reload" -> { plugin.getPlayerDataManager().saveAll(); plugin.getConfigManager().reload(); plugin.getWebConfigManager().reload(); plugin.getProtectionManager().startTasks(); plugin.runConfigurationChecks(); plugin.getAdminLogger().logWebAction("web", "plugin reload", "-", "success"); yield message("FirstGate reloaded."); }
    case "save-data" -> { plugin.getPlayerDataManager().saveAll(); plugin.getAdminLogger().logWebAction("web", "save data", "players.yml", "success"); yield message("Player data saved."); }
    default -> error(404, "Unknown plugin action.");
};
}

/**
 * GET returns two nested objects, web settings from web.yml and onboarding flags from config.yml.
 * POST updates whichever of the two body sections is present and non-empty.
 */
private WebResponse handleSettings(WebRequest request) throws IOException {
if ("GET".equals(request.method())) {
    return ok(object("web", object(
        "enabled", plugin.getWebConfigManager().isEnabled(), "host", plugin.getWebConfigManager().getHost(), "port", plugin.getWebConfigManager().getPort(),
        "sessionTimeoutMinutes", plugin.getWebConfigManager().getInt("web.session-timeout-minutes", 60), "rateLimitEnabled", plugin.getWebConfigManager().isRateLimitEnabled(),
        "maxAttempts", plugin.getWebConfigManager().getMaxLoginAttempts(), "lockoutMinutes", plugin.getWebConfigManager().getInt("web.login-rate-limit.lockout-minutes", 10),
        "accent", plugin.getWebConfigManager().getThemeAccent(), "title", plugin.getWebConfigManager().getTitle(),
        "allowRawConfigEditor", plugin.getWebConfigManager().isRawConfigEditorAllowed(), "allowLogDownload", plugin.getWebConfigManager().isLogDownloadAllowed(),
        "allowLogClear", plugin.getWebConfigManager().isLogClearAllowed(), "publicWarning", plugin.getWebConfigManager().getBoolean("web.public-warning", true),
        "token", plugin.getWebConfigManager().getToken(), "defaultToken", WebConfigManager.DEFAULT_TOKEN
    ), "onboarding", object(
        "enabled", plugin.getConfigManager().getBoolean("onboarding.enabled", true), "teleportToTutorial", plugin.getConfigManager().getBoolean("onboarding.teleport-to-tutorial-on-first-join", true),
        "requireRulesAcceptance", plugin.getConfigManager().getBoolean("onboarding.require-rules-acceptance", true), "giveStarterKit", plugin.getConfigManager().getBoolean("onboarding.give-starter-kit-after-rules", true),
        "teleportToMainSpawn", plugin.getConfigManager().getBoolean("onboarding.teleport-to-main-spawn-after-accept", true), "completeAfterRules", plugin.getConfigManager().getBoolean("onboarding.complete-after-rules-accepted", true),
        "resetOnNameChange", plugin.getConfigManager().getBoolean("onboarding.reset-on-name-change", false)
    )));
}
requireMethod(request, "POST");
Map<String, Object> body = bodyObject(request);
Map<String, Object> web = objectMap(body.get("web")); Map<String, Object> onboarding = objectMap(body.get("onboarding"));
// Both files are backed up before any change, even when both body sections turn out to be empty.
plugin.getBackupManager().backupWeb(); plugin.getBackupManager().backupConfig();
boolean tokenChanged = false;
if (!web.isEmpty()) {
    plugin.getWebConfigManager().config().set("web.enabled", booleanValue(web.get("enabled"), plugin.getWebConfigManager().isEnabled()));
    plugin.getWebConfigManager().config().set("web.host", stringValue(web.get("host"), "0.0.0.0"));
    plugin.getWebConfigManager().config().set("web.port", clampInt(web.get("port"), 8087, 1, 65535));
    plugin.getWebConfigManager().config().set("web.session-timeout-minutes", clampInt(web.get("sessionTimeoutMinutes"), 60, 1, 10080));
    plugin.getWebConfigManager().config().set("web.login-rate-limit.enabled", booleanValue(web.get("rateLimitEnabled"), true));
    plugin.getWebConfigManager().config().set("web.login-rate-limit.max-attempts", clampInt(web.get("maxAttempts"), 5, 1, 100));
    plugin.getWebConfigManager().config().set("web.login-rate-limit.lockout-minutes", clampInt(web.get("lockoutMinutes"), 10, 1, 10080));
    plugin.getWebConfigManager().config().set("web.theme.accent", stringValue(web.get("accent"), "#22c55e"));
    plugin.getWebConfigManager().config().set("web.theme.title", stringValue(web.get("title"), "FirstGate Panel"));
    plugin.getWebConfigManager().config().set("web.allow-raw-config-editor", booleanValue(web.get("allowRawConfigEditor"), true));
    plugin.getWebConfigManager().config().set("web.allow-log-download", booleanValue(web.get("allowLogDownload"), true));
    plugin.getWebConfigManager().config().set("web.allow-log-clear", booleanValue(web.get("allowLogClear"), true));
    plugin.getWebConfigManager().config().set("web.public-warning", booleanValue(web.get("publicWarning"), true));
    // The token is touched only when the key is sent. Whitespace is trimmed, and a blank value
    // aborts with a 400 before saving, after reloading web.yml over the fields already set in
    // memory. An unchanged token does not refresh the timestamp or end sessions.
    if (web.containsKey("token")) {
        String newToken = stringValue(web.get("token"), "").trim();
        if (newToken.isBlank()) { plugin.getWebConfigManager().reload(); throw new IllegalArgumentException("Web login token cannot be blank."); }
        String oldToken = plugin.getWebConfigManager().getToken();
        if (!newToken.equals(oldToken)) {
            plugin.getWebConfigManager().config().set("web.token", newToken);
            plugin.getWebConfigManager().config().set("web.token-generated-at", System.currentTimeMillis());
            tokenChanged = true;
        }
    }
    // web.yml is saved only when the web section was present. The reload after both sections then
    // refreshes the web config manager in either case.
    plugin.getWebConfigManager().save();
}
if (!onboarding.isEmpty()) {
    // As in the web section, every onboarding flag missing from the body is written with its
    // default, not left unchanged.
    plugin.getConfig().set("onboarding.enabled", booleanValue(onboarding.get("enabled"), true));
    plugin.getConfig().set("onboarding.teleport-to-tutorial-on-first-join", booleanValue(onboarding.get("teleportToTutorial"), true));
    plugin.getConfig().set("onboarding.require-rules-acceptance", booleanValue(onboarding.get("requireRulesAcceptance"), true));
    plugin.getConfig().set("onboarding.give-starter-kit-after-rules", booleanValue(onboarding.get("giveStarterKit"), true));
    plugin.getConfig().set("onboarding.teleport-to-main-spawn-after-accept", booleanValue(onboarding.get("teleportToMainSpawn"), true));
    plugin.getConfig().set("onboarding.complete-after-rules-accepted", booleanValue(onboarding.get("completeAfterRules"), true));
    plugin.getConfig().set("onboarding.reset-on-name-change", booleanValue(onboarding.get("resetOnNameChange"), false));
    plugin.saveConfig(); plugin.getConfigManager().reload();
}
plugin.getWebConfigManager().reload();
// Sessions are invalidated only when the token value really changed, after the reload, so the new
// token is already active.
if (tokenChanged) plugin.getWebAuthManager().invalidateAll();
plugin.getAdminLogger().logWebAction("web", "save settings", "web.yml/config.yml", "success");
// The message is built here and not by message(), so that the extra tokenChanged field can go into
// the reply.
return WebResponse.json(object("success", true, "message", tokenChanged ? "Settings saved. Web token changed; please log in again." : "Settings saved. Restart the web panel if host or port changed.", "tokenChanged", tokenChanged));
}

private WebResponse handleWeb(WebRequest request, List<String> segments) throws IOException {
requireMethod(request, "POST");
if (segments.size() >= 3 && "reset-token".equals(segments.get(2))) {
    // The backup comes first so the previous token can be recovered. Sessions are invalidated
    // right after the reset.
    plugin.getBackupManager().backupWeb(); plugin.getWebConfigManager().resetToken(true); plugin.getWebAuthManager().invalidateAll();
    plugin.getAdminLogger().logWebAction("web", "reset web token", "web.yml", "success");
    return message("Web token reset. Existing sessions were invalidated.");
}
return error(404, "Unknown web action.");
}

/**
 * Read-side counterpart of the POST settings branch. The defaults here match the values that
 * branch writes when a field is missing.
 */
private Map<String, Object> protectionSettings() {
return object(
    "enabled", plugin.getConfigManager().getBoolean("protection.enabled", true), "durationMinutes", plugin.getConfigManager().getInt("protection.duration-minutes", 5),
    "blockPvpDamageToProtectedPlayer", plugin.getConfigManager().getBoolean("protection.block-pvp-damage-to-protected-player", true),
    "blockMobDamageToProtectedPlayer", plugin.getConfigManager().getBoolean("protection.block-mob-damage-to-protected-player", true),
    "blockProtectedPlayerPvpAttacks", plugin.getConfigManager().getBoolean("protection.block-protected-player-pvp-attacks", true),
    "blockFallDamage", plugin.getConfigManager().getBoolean("protection.block-fall-damage", true), "blockFireDamage", plugin.getConfigManager().getBoolean("protection.block-fire-damage", false),
    "blockLavaDamage", plugin.getConfigManager().getBoolean("protection.block-lava-damage", false), "reminderEnabled", plugin.getConfigManager().getBoolean("protection.reminder-enabled", true),
    "reminderIntervalSeconds", plugin.getConfigManager().getInt("protection.reminder-interval-seconds", 30)
);
}

/**
 * Remaining protection is clamped at zero, so an expired timestamp gives protected=false and not a
 * negative duration. uuidShort is the first 8 characters of the standard 36-character UUID text.
 */
private Map<String, Object> profileSummary(PlayerProfile profile) {
long remaining = Math.max(0, profile.getProtectedUntil() - System.currentTimeMillis());
Player online = Bukkit.getPlayer(profile.getUuid());
return object(
    "name", safeName(profile), "uuid", profile.getUuid().toString(), "uuidShort", profile.getUuid().toString().substring(0, 8), "completed", profile.isCompleted(),
    "rulesAccepted", profile.isRulesAccepted(), "starterKitReceived", profile.isStarterKitReceived(), "protected", remaining > 0,
    "protectionRemaining", TimeUtil.formatDurationMillis(remaining), "protectedUntil", profile.getProtectedUntil(), "firstJoin", profile.getFirstJoin(), "firstJoinText", TimeUtil.formatTimestamp(profile.getFirstJoin()),
    "lastSeen", profile.getLastSeen(), "lastSeenText", TimeUtil.formatTimestamp(profile.getLastSeen()), "firstPlatform", profile.getFirstPlatformSeen(),
    "completedAt", profile.getCompletedAt(), "completedAtText", TimeUtil.formatTimestamp(profile.getCompletedAt()), "online", online != null
);
}

/**
 * Adds live data to the summary. It relies on object() returning a mutable map, and world and
 * location are added only for online players.
 */
private Map<String, Object> profileDetails(PlayerProfile profile) {
Map<String, Object> summary = profileSummary(profile);
Player online = Bukkit.getPlayer(profile.getUuid());
summary.put("onlineStatus", online == null ? "Offline" : "Online");
if (online != null) { Location location = online.getLocation(); summary.put("world", online.getWorld().getName()); summary.put("location", object("x", round(location.getX()), "y", round(location.getY()), "z", round(location.getZ()), "yaw", round(location.getYaw()), "pitch", round(location.getPitch()))); }
return summary;
}

/**
 * A section that is present but names an unloaded or unknown world reports set=true, valid=false,
 * "world missing". A missing world key reads as "", which finds no world.
 */
private Map<String, Object> spawnStatus(String path) {
ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
if (section == null) return object("set", false, "valid", false, "status", "missing");
String worldName = section.getString("world", "");
World world = Bukkit.getWorld(worldName);
return object("set", true, "valid", world != null, "status", world == null ? "world missing" : "valid", "world", worldName, "x", section.getDouble("x"), "y", section.getDouble("y"), "z", section.getDouble("z"), "yaw", section.getDouble("yaw"), "pitch", section.getDouble("pitch"));
}

/**
 * Sorted by case-sensitive player name, so the order can differ from the lowercase ordering used
 * for the profile list.
 */
private List<Map<String, Object>> onlinePlayers() { return Bukkit.getOnlinePlayers().stream().sorted(Comparator.comparing(Player::getName)).map(player -> object("name", player.getName(), "uuid", player.getUniqueId().toString(), "world", player.getWorld().getName())).toList(); }

/**
 * UUID.fromString throws IllegalArgumentException for malformed input, which is replaced by a
 * short message. For online players getOrCreateProfile is used with the current name, while
 * offline lookups can return null.
 */
private PlayerProfile profileByUuid(String input) { try { UUID uuid = UUID.fromString(input); Player online = Bukkit.getPlayer(uuid); if (online != null) return plugin.getPlayerDataManager().getOrCreateProfile(uuid, online.getName()); return plugin.getPlayerDataManager().getProfile(uuid); } catch (IllegalArgumentException exception) { throw new IllegalArgumentException("Invalid UUID."); } }

/**
 * Online players resolve through their live UUID and name. Otherwise the raw input is passed to
 * findProfile.
 */
private PlayerProfile profileFromInput(String input) { Player online = onlinePlayer(input); if (online != null) return plugin.getPlayerDataManager().getOrCreateProfile(online.getUniqueId(), online.getName()); return plugin.getPlayerDataManager().findProfile(input); }

/**
 * An exact online name is tried before UUID parsing. Blank input, an unknown name or a string that
 * is not a UUID all give null.
 */
private Player onlinePlayer(String input) { if (input == null || input.isBlank()) return null; Player exact = Bukkit.getPlayerExact(input); if (exact != null) return exact; try { return Bukkit.getPlayer(UUID.fromString(input)); } catch (IllegalArgumentException ignored) { return null; } }

/**
 * Reads the whole file and walks it from the last line backwards, so results come newest first and
 * the walk stops once limit matches are collected. The filter is trimmed and lowercased, and a
 * blank filter matches every line.
 */
private List<String> readLogLines(String filter, int limit) {
File logFile = new File(plugin.getDataFolder(), "logs/admin-actions.log");
if (!logFile.exists()) return List.of();
// Read errors are logged and give an empty list, so a bad log file does not fail the status or
// logs endpoints.
try { String normalizedFilter = filter == null ? "" : filter.toLowerCase(Locale.ROOT).trim(); List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8); List<String> output = new ArrayList<>(); for (int index = lines.size() - 1; index >= 0 && output.size() < limit; index--) { String line = lines.get(index); if (normalizedFilter.isBlank() || line.toLowerCase(Locale.ROOT).contains(normalizedFilter)) output.add(line); } return output; } catch (IOException exception) { plugin.getLogger().warning("Could not read admin action log: " + exception.getMessage()); return List.of(); }
}

@SuppressWarnings("unchecked")
private List<Map<String, Object>> starterItems(Object value) {
if (!(value instanceof List<?> list)) throw new IllegalArgumentException("Starter kit items must be a list.");
List<Map<String, Object>> output = new ArrayList<>();
for (Object item : list) {
 Map<String, Object> input = objectMap(item);
 String materialName = stringValue(input.get("material"), "");
 Material material = resolveMaterial(materialName);
 if (material == null || material.isAir()) throw new IllegalArgumentException("Invalid starter kit material: " + materialName);
 Map<String, Object> saved = new LinkedHashMap<>();
 saved.put("material", material.name());
 // Amount defaults to 1 and is clamped to the material's max stack size, so 64 for a material that
 // stacks to 16 is saved as 16.
 saved.put("amount", clampInt(input.get("amount"), 1, 1, material.getMaxStackSize()));
 String name = stringValue(input.get("name"), "");
 // Optional fields are stored only when non-empty, so a cleared name, lore or enchantment set
 // drops the key from config.
 if (!name.isBlank()) saved.put("name", name);
 List<String> lore = stringList(input.get("lore"));
 if (!lore.isEmpty()) saved.put("lore", lore);
 Map<String, Object> enchantments = objectMap(input.get("enchantments"));
 // Enchantment entries are copied with stringified keys and values as given, without checking
 // them.
 if (!enchantments.isEmpty()) saved.put("enchantments", enchantments);
 output.add(saved);
}
return output;
}

@SuppressWarnings({"deprecation"})
private Material resolveMaterial(String materialName) {
if (materialName == null || materialName.isBlank()) return null;
Material direct = Material.matchMaterial(materialName);
if (direct != null) return direct;
String normalized = materialName.trim().toLowerCase(Locale.ROOT);
// Strip a namespace prefix such as "minecraft:" before matching
int namespaceSeparator = normalized.indexOf(':');
// A trailing colon, as in "foo:", leaves nothing after the separator, so that case skips to the
// final attempt on the full string.
if (namespaceSeparator >= 0 && namespaceSeparator + 1 < normalized.length()) {
    return Material.matchMaterial(normalized.substring(namespaceSeparator + 1).toUpperCase(Locale.ROOT));
}
return Material.matchMaterial(normalized.toUpperCase(Locale.ROOT));
}

/**
 * Comparison is exact and case-sensitive. A mismatch throws, so a wrong method becomes 400, not
 * 405.
 */
private void requireMethod(WebRequest request, String method) { if (!request.method().equals(method)) throw new IllegalArgumentException("Expected " + method + " request."); }

/**
 * A missing or blank body gives an empty mutable map, so handlers can call get() on it without a
 * null check.
 */
private Map<String, Object> bodyObject(WebRequest request) { if (request.body() == null || request.body().isBlank()) return new LinkedHashMap<>(); return JsonUtil.parseObject(request.body()); }

@SuppressWarnings("unchecked")
private Map<String, Object> objectMap(Object value) { if (value instanceof Map<?, ?> input) { Map<String, Object> output = new LinkedHashMap<>(); input.forEach((key, entryValue) -> output.put(String.valueOf(key), entryValue)); return output; } return new LinkedHashMap<>(); }

@SuppressWarnings("unchecked")
private List<String> stringList(Object value) { if (value instanceof List<?> list) return list.stream().map(String::valueOf).filter(line -> !line.isBlank()).toList(); return List.of(); }

private String stringValue(Object value, String defaultValue) { if (value == null) return defaultValue; return String.valueOf(value); }

/**
 * Only real JSON booleans count. The string "true" or the number 1 falls back to the default.
 */
private boolean booleanValue(Object value, boolean defaultValue) { if (value instanceof Boolean bool) return bool; return defaultValue; }

/**
 * Numbers are truncated by intValue, numeric strings are parsed, and anything else keeps the
 * default before clamping. For example 2.9 gives 2, "2.9" fails to parse and gives the default,
 * and -4 with min 1 gives 1.
 */
private int clampInt(Object value, int defaultValue, int min, int max) { int parsed = defaultValue; if (value instanceof Number number) parsed = number.intValue(); else if (value != null) { try { parsed = Integer.parseInt(String.valueOf(value)); } catch (NumberFormatException ignored) {} } return Math.max(min, Math.min(max, parsed)); }

/**
 * Writes nothing unless the value is a Boolean, which is how the protection settings POST leaves
 * omitted flags untouched.
 */
private void setConfigBoolean(String path, Object value) { if (value instanceof Boolean bool) plugin.getConfig().set(path, bool); }

/**
 * Falls back to the UUID text when no usable name is stored, so sorting and log targets never get
 * a null or empty name.
 */
private String safeName(PlayerProfile profile) { return profile.getLastKnownName() == null || profile.getLastKnownName().isBlank() ? profile.getUuid().toString() : profile.getLastKnownName(); }

private String target(PlayerProfile profile) { return safeName(profile) + " (" + profile.getUuid() + ")"; }

/**
 * Rounds to two decimals, for example 3.14159 → 314.159 → 314 → 3.14.
 */
private double round(double value) { return Math.round(value * 100.0D) / 100.0D; }

private WebResponse ok(Object data) { return WebResponse.json(object("success", true, "data", data)); }

private WebResponse message(String message) { return WebResponse.json(object("success", true, "message", message)); }

/**
 * The HTTP status is set on the response and the body always has the same success/error shape.
 */
private WebResponse error(int status, String error) { return WebResponse.json(status, object("success", false, "error", error)); }

/**
 * Takes alternating key/value arguments into an insertion-ordered map, so JSON fields keep the
 * order written. A trailing key with no value is ignored.
 */
private Map<String, Object> object(Object... values) { Map<String, Object> map = new LinkedHashMap<>(); for (int index = 0; index + 1 < values.length; index += 2) map.put(String.valueOf(values[index]), values[index + 1]); return map; }
}
