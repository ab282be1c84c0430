/*
 * Parses the firstgate command and the rules command, checks permissions, and passes each request
 * to the plugin's services. Those services cover onboarding, player data, protection, spawns,
 * starter kits, storage, the web panel and the admin log. onCommand picks a handler from the
 * command name and the first argument. Each handler checks a permission node, validates its
 * arguments and turns a player name into a profile with resolveProfile. It then calls the service,
 * replies through the message utility or raw sendMessage lines, and records admin actions. The
 * firstgate.admin node passes every permission check, so admins can use every subcommand.
 */
package com.zallara.firstgate.bukkit.command;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;
import com.zallara.firstgate.bukkit.data.PlayerProfile;
import com.zallara.firstgate.bukkit.util.TimeUtil;

import java.time.Duration;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds no state beyond the plugin reference. Every service is fetched from the plugin at call
 * time, so services swapped or rebuilt by the plugin are picked up on the next command.
 */
public final class FirstGateCommand implements CommandExecutor {
    /**
     * Entry point to every manager this executor uses; it is set once in the constructor and never
     * changes.
     */
    private final FirstGateBukkitPlugin plugin;

    public FirstGateCommand(FirstGateBukkitPlugin plugin) { this.plugin = plugin; }

    /**
     * Every path returns true, including unknown subcommands and permission failures, so Bukkit
     * never prints the command's usage text. Feedback always comes from the handlers themselves.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The same executor serves the rules command. There, only a first argument of accept (any
        // case) accepts the rules. Any other argument, or none, opens the rules GUI, so "/rules
        // foo" behaves like "/rules".
        if (command.getName().equalsIgnoreCase("rules")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("accept")) return handleAccept(sender);
            return handleRulesAlias(sender);
        }
        // An empty argument list and "help" both show the help list filtered to the sender's
        // permissions.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }
        // Matching is case-insensitive because the first argument is lowercased, so "/firstgate
        // RELOAD" reaches handleReload. An unrecognised subcommand falls through to the help list
        // rather than an error.
        return switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "settutorial" -> handleSetTutorial(sender);
            case "setmainspawn" -> handleSetMainSpawn(sender);
            case "rules" -> handleRulesAlias(sender);
            case "accept" -> handleAccept(sender);
            case "status" -> handleStatus(sender, args);
            case "reset" -> handleReset(sender, args);
            case "complete" -> handleComplete(sender, args);
            case "protect" -> handleProtect(sender, args);
            case "unprotect" -> handleUnprotect(sender, args);
            case "sendrules" -> handleSendRules(sender, args);
            case "kit" -> handleKit(sender, args);
            // Three spellings share one handler, so database, db and storage are interchangeable.
            case "database", "db", "storage" -> handleDatabase(sender, args);
            case "web" -> handleWeb(sender, args);
            case "version" -> handleVersion(sender);
            default -> { sendHelp(sender); yield true; }
        };
    }

    /**
     * Opening the GUI needs a Player because an inventory view is tied to a player. The console
     * gets the player-only message instead.
     */
    private boolean handleRulesAlias(CommandSender sender) {
        if (!hasPermission(sender, "firstgate.rules")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (sender instanceof Player player) {
            plugin.getRulesGui().open(player);
            return true;
        }
        plugin.getMessageUtil().send(sender, "messages.player-only");
        return true;
    }

    /**
     * Acceptance itself is left to the onboarding service. This method only enforces the rules
     * permission and a player sender.
     */
    private boolean handleAccept(CommandSender sender) {
        if (!hasPermission(sender, "firstgate.rules")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (sender instanceof Player player) {
            plugin.getOnboardingService().handleRulesAcceptance(player);
            return true;
        }
        plugin.getMessageUtil().send(sender, "messages.player-only");
        return true;
    }

    /**
     * The steps run in a fixed order. Profiles are saved first. Then the configuration is
     * reloaded, expired protection is cleared and the protection tasks are restarted against the
     * new settings. The configuration checks run last, so they see the reloaded values before the
     * sender is told the reload finished.
     */
    private boolean handleReload(CommandSender sender) {
        if (!hasPermission(sender, "firstgate.reload")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        plugin.getPlayerDataManager().saveAll();
        plugin.getConfigManager().reload();
        plugin.getProtectionManager().clearExpiredProtection(false);
        plugin.getProtectionManager().startTasks();
        plugin.runConfigurationChecks();
        plugin.getMessageUtil().send(sender, "messages.config-reloaded");
        plugin.getAdminLogger().logAction(sender.getName(), "reload", "-");
        return true;
    }

    /**
     * The tutorial spawn is taken from the sender's exact current location, including facing. The
     * log records only the world name.
     */
    private boolean handleSetTutorial(CommandSender sender) {
        if (!hasPermission(sender, "firstgate.setup")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (sender instanceof Player player) {
            plugin.getSpawnManager().setTutorialSpawn(player.getLocation());
            plugin.getMessageUtil().send(player, "messages.tutorial-set");
            plugin.getAdminLogger().logAction(sender.getName(), "set tutorial spawn", player.getWorld().getName());
            return true;
        }
        plugin.getMessageUtil().send(sender, "messages.player-only");
        return true;
    }

    /**
     * Works like the tutorial setter but stores the main spawn.
     */
    private boolean handleSetMainSpawn(CommandSender sender) {
        if (!hasPermission(sender, "firstgate.setup")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (sender instanceof Player player) {
            plugin.getSpawnManager().setMainSpawn(player.getLocation());
            plugin.getMessageUtil().send(player, "messages.main-spawn-set");
            plugin.getAdminLogger().logAction(sender.getName(), "set main spawn", player.getWorld().getName());
            return true;
        }
        plugin.getMessageUtil().send(sender, "messages.player-only");
        return true;
    }

    /**
     * The player can be online (matched by exact name) or known only from stored data, through
     * resolveProfile. Output is one templated header followed by plain lines.
     */
    private boolean handleStatus(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "firstgate.status")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (args.length < 2) { plugin.getMessageUtil().sendText(sender, "<red>Usage: /firstgate status <player>", true, Map.of()); return true; }
        PlayerProfile profile = resolveProfile(args[1]);
        if (profile == null) { plugin.getMessageUtil().send(sender, "messages.player-not-found"); return true; }
        // The clamp keeps expired protection from going negative. If protectedUntil is 1000 ms in
        // the past, the difference is -1000, remaining becomes 0 and "Protected" prints false.
        long remaining = Math.max(0L, profile.getProtectedUntil() - System.currentTimeMillis());
        plugin.getMessageUtil().send(sender, "messages.status-header", Map.of("player", safeName(profile)));
        sender.sendMessage("Name: " + safeName(profile));
        sender.sendMessage("UUID: " + profile.getUuid());
        sender.sendMessage("Completed: " + profile.isCompleted());
        sender.sendMessage("Rules accepted: " + profile.isRulesAccepted());
        sender.sendMessage("Starter kit received: " + profile.isStarterKitReceived());
        sender.sendMessage("Protected: " + (remaining > 0L));
        sender.sendMessage("Protection remaining: " + TimeUtil.formatDurationMillis(remaining));
        sender.sendMessage("First join: " + TimeUtil.formatTimestamp(profile.getFirstJoin()));
        sender.sendMessage("Last seen: " + TimeUtil.formatTimestamp(profile.getLastSeen()));
        sender.sendMessage("First platform seen: " + profile.getFirstPlatformSeen());
        sender.sendMessage("Reset count: " + profile.getResetCount());
        sender.sendMessage("Completed at: " + TimeUtil.formatTimestamp(profile.getCompletedAt()));
        // Online state and location come from the live server, not the profile. Bukkit.getPlayer
        // looks up by UUID, so a renamed player is still found.
        Player online = Bukkit.getPlayer(profile.getUuid());
        sender.sendMessage("Online: " + (online != null && online.isOnline()));
        // Each coordinate is rounded to one decimal. For x = 12.345, multiplying by 10 gives
        // 123.45, Math.round gives 123 and dividing gives 12.3. For x = -12.35 it gives -123.5,
        // then -123, then -12.3, because Math.round rounds halves upward.
        if (online != null && online.isOnline()) sender.sendMessage("Location: " + online.getWorld().getName() + " " + Math.round(online.getLocation().getX() * 10.0D) / 10.0D + ", " + Math.round(online.getLocation().getY() * 10.0D) / 10.0D + ", " + Math.round(online.getLocation().getZ() * 10.0D) / 10.0D);
        return true;
    }

    /**
     * The reset re-applies new-player protection only when protection.enabled is true, which is
     * also the default when the key is missing.
     */
    private boolean handleReset(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "firstgate.reset")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (args.length < 2) { plugin.getMessageUtil().sendText(sender, "<red>Usage: /firstgate reset <player>", true, Map.of()); return true; }
        PlayerProfile profile = resolveProfile(args[1]);
        if (profile == null) { plugin.getMessageUtil().send(sender, "messages.player-not-found"); return true; }
        plugin.getOnboardingService().resetProfile(profile, plugin.getConfigManager().getBoolean("protection.enabled", true));
        // Saving right after the reset writes the change to storage at once instead of waiting for
        // a later save.
        plugin.getPlayerDataManager().saveAll();
        plugin.getMessageUtil().send(sender, "messages.profile-reset", Map.of("player", safeName(profile)));
        Player target = Bukkit.getPlayer(profile.getUuid());
        // The target is notified only when online and not the sender, so a player who resets
        // themselves gets one message, not two.
        if (target != null && target.isOnline() && target != sender) plugin.getMessageUtil().send(target, "messages.profile-reset-notified");
        plugin.getAdminLogger().logAction(sender.getName(), "reset player", safeName(profile));
        return true;
    }

    /**
     * Uses the reset permission, not a separate one, so anyone allowed to reset can also force
     * completion.
     */
    private boolean handleComplete(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "firstgate.reset")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (args.length < 2) { plugin.getMessageUtil().sendText(sender, "<red>Usage: /firstgate complete <player>", true, Map.of()); return true; }
        PlayerProfile profile = resolveProfile(args[1]);
        if (profile == null) { plugin.getMessageUtil().send(sender, "messages.player-not-found"); return true; }
        // The true flag is passed to markCompleted. Its meaning is defined by the onboarding
        // service.
        plugin.getOnboardingService().markCompleted(profile, true);
        plugin.getPlayerDataManager().saveAll();
        plugin.getMessageUtil().send(sender, "messages.profile-complete", Map.of("player", safeName(profile)));
        Player target = Bukkit.getPlayer(profile.getUuid());
        if (target != null && target.isOnline() && target != sender) plugin.getMessageUtil().send(target, "messages.profile-complete-notified");
        plugin.getAdminLogger().logAction(sender.getName(), "complete player", safeName(profile));
        return true;
    }

    /**
     * The minutes are checked before the player is looked up, so a bad number is reported even for
     * an unknown name.
     */
    private boolean handleProtect(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "firstgate.protect")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (args.length < 3) { plugin.getMessageUtil().sendText(sender, "<red>Usage: /firstgate protect <player> <minutes>", true, Map.of()); return true; }
        int minutes;
        // Non-numeric input such as "abc" and values too large for an int are both reported as
        // invalid-number.
        try { minutes = Integer.parseInt(args[2]); } catch (NumberFormatException exception) { plugin.getMessageUtil().send(sender, "messages.invalid-number"); return true; }
        // Zero and negative durations are rejected. For example "0" gives invalid-number, and "30"
        // gives a 30-minute protection.
        if (minutes <= 0) { plugin.getMessageUtil().send(sender, "messages.invalid-number"); return true; }
        PlayerProfile profile = resolveProfile(args[1]);
        if (profile == null) { plugin.getMessageUtil().send(sender, "messages.player-not-found"); return true; }
        Player target = Bukkit.getPlayer(profile.getUuid());
        // A loaded Player goes to the Player overload, so the protection manager can act on the
        // live entity. Otherwise only the UUID is passed, which lets offline players found in
        // stored data be protected too.
        if (target != null) plugin.getProtectionManager().protect(target, Duration.ofMinutes(minutes));
        else plugin.getProtectionManager().protect(profile.getUuid(), Duration.ofMinutes(minutes));
        plugin.getMessageUtil().send(sender, "messages.player-protected", Map.of("player", safeName(profile), "minutes", String.valueOf(minutes)));
        plugin.getAdminLogger().logAction(sender.getName(), "protect player", safeName(profile));
        return true;
    }

    /**
     * Unprotecting goes by UUID only, for online and offline targets alike. Only an online target,
     * other than the sender, is told their protection ended.
     */
    private boolean handleUnprotect(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "firstgate.protect")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (args.length < 2) { plugin.getMessageUtil().sendText(sender, "<red>Usage: /firstgate unprotect <player>", true, Map.of()); return true; }
        PlayerProfile profile = resolveProfile(args[1]);
        if (profile == null) { plugin.getMessageUtil().send(sender, "messages.player-not-found"); return true; }
        plugin.getProtectionManager().unprotect(profile.getUuid());
        plugin.getMessageUtil().send(sender, "messages.player-unprotected", Map.of("player", safeName(profile)));
        Player target = Bukkit.getPlayer(profile.getUuid());
        if (target != null && target.isOnline() && target != sender) plugin.getMessageUtil().send(target, "messages.protection-ended");
        plugin.getAdminLogger().logAction(sender.getName(), "unprotect player", safeName(profile));
        return true;
    }

    /**
     * Unlike most handlers, this needs an exact online name and never touches stored profiles,
     * since the GUI can only open for a connected player. The target's own permissions are not
     * checked.
     */
    private boolean handleSendRules(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "firstgate.admin")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (args.length < 2) { plugin.getMessageUtil().sendText(sender, "<red>Usage: /firstgate sendrules <player>", true, Map.of()); return true; }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.getMessageUtil().send(sender, "messages.player-not-found");
            return true;
        }
        plugin.getRulesGui().open(target);
        plugin.getMessageUtil().send(sender, "messages.rules-sent", Map.of("player", target.getName()));
        plugin.getAdminLogger().logAction(sender.getName(), "send rules", target.getName());
        return true;
    }

    /**
     * The expected form is "kit give <player>". Fewer than three arguments, or a second word other
     * than give, prints the usage line.
     */
    private boolean handleKit(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "firstgate.kit.give")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        if (args.length < 3 || !args[1].equalsIgnoreCase("give")) { plugin.getMessageUtil().sendText(sender, "<red>Usage: /firstgate kit give <player>", true, Map.of()); return true; }
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) { plugin.getMessageUtil().send(sender, "messages.player-not-found"); return true; }
        // getOrCreateProfile means a connected player with no stored profile gets one here. That
        // lets the received-kit flag be checked and later set.
        PlayerProfile profile = plugin.getPlayerDataManager().getOrCreateProfile(target.getUniqueId(), target.getName());
        if (profile.isStarterKitReceived()) {
            plugin.getMessageUtil().sendText(sender, "<yellow>That player has already received a starter kit.", true, Map.of());
            return true;
        }
        // The manager reports false when no configured kit item was valid, and the sender is told
        // so. The action is still logged whether or not items were given.
        boolean gave = plugin.getStarterKitManager().giveStarterKit(target, profile);
        plugin.getMessageUtil().sendText(sender, gave ? "<green>Starter kit given to <player>." : "<red>No valid starter kit items were configured.", true, Map.of("player", target.getName()));
        if (gave && target != sender) plugin.getMessageUtil().send(target, "messages.starter-kit-given");
        plugin.getAdminLogger().logAction(sender.getName(), "give starter kit", target.getName());
        return true;
    }

    /**
     * No permission is checked here, so any sender can see the plugin version, server version,
     * active storage backend and whether the web panel is running.
     */
    private boolean handleVersion(CommandSender sender) {
        String message = "<green>" + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion()
                + " running on " + Bukkit.getName() + " " + Bukkit.getVersion()
                + " | Storage: " + plugin.getPlayerDataManager().getStorageBackend()
                + " | Web: " + (plugin.getWebServerManager().isRunning() ? "running" : "stopped");
        plugin.getMessageUtil().sendText(sender, message, true, Map.of());
        return true;
    }

    /**
     * The outer firstgate.database check applies to every database subcommand. Migrate and backup
     * each need a further node on top of it, unless the sender is an admin.
     */
    private boolean handleDatabase(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "firstgate.database")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
        // A bare "database" is treated as "database status".
        if (args.length == 1 || args[1].equalsIgnoreCase("status")) {
            sender.sendMessage("FirstGate storage:");
            sender.sendMessage("- Configured: " + plugin.getConfigManager().getString("storage.type", "sqlite"));
            sender.sendMessage("- Active: " + plugin.getPlayerDataManager().getStorageBackend());
            sender.sendMessage("- Database active: " + plugin.getPlayerDataManager().isDatabaseActive());
            sender.sendMessage("- Schema version: " + plugin.getPlayerDataManager().getDatabaseSchemaVersion());
            sender.sendMessage("- Location: " + plugin.getPlayerDataManager().getDatabaseLocation());
            sender.sendMessage("- Tracked profiles in memory: " + plugin.getPlayerDataManager().getProfiles().size());
            // A negative count is not printed, so the count lines only appear when a database
            // count is available.
            int databaseCount = plugin.getPlayerDataManager().getDatabaseProfileCount();
            if (databaseCount >= 0) sender.sendMessage("- Profiles in database: " + databaseCount);
            int actionCount = plugin.getPlayerDataManager().getDatabaseAdminActionCount();
            if (actionCount >= 0) sender.sendMessage("- Admin actions in database: " + actionCount);
            // A failing health check is caught and shown in the output, so the rest of the status
            // report still reaches the sender.
            try {
                sender.sendMessage("- Health: " + plugin.getPlayerDataManager().healthCheckDatabase());
            } catch (Exception exception) {
                sender.sendMessage("- Health: unavailable (" + exception.getMessage() + ")");
            }
            return true;
        }
        if (args[1].equalsIgnoreCase("migrate")) {
            if (!hasPermission(sender, "firstgate.database.migrate")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
            try {
                // The profile save and the admin log entry come after the migration inside the
                // try. If the migration throws, neither runs and the sender sees the exception
                // message.
                int migrated = plugin.getPlayerDataManager().migrateYamlToDatabase();
                plugin.getPlayerDataManager().saveAll();
                plugin.getMessageUtil().sendText(sender, "<green>Migrated <count> YAML profile(s) to database.", true, Map.of("count", String.valueOf(migrated)));
                plugin.getAdminLogger().logAction(sender.getName(), "database migrate", "players.yml");
            } catch (Exception exception) {
                plugin.getMessageUtil().sendText(sender, "<red>Database migration failed: " + exception.getMessage(), true, Map.of());
            }
            return true;
        }
        if (args[1].equalsIgnoreCase("backup")) {
            if (!hasPermission(sender, "firstgate.database.backup")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
            try {
                // Only the name of the backup returned by the data manager is shown and logged,
                // not its full path.
                String name = plugin.getPlayerDataManager().backupDatabase().getName();
                plugin.getMessageUtil().sendText(sender, "<green>Database backup created: <file>", true, Map.of("file", name));
                plugin.getAdminLogger().logAction(sender.getName(), "database backup", name);
            } catch (Exception exception) {
                plugin.getMessageUtil().sendText(sender, "<red>Database backup failed: " + exception.getMessage(), true, Map.of());
            }
            return true;
        }
        plugin.getMessageUtil().sendText(sender, "<red>Usage: /firstgate database <status|migrate|backup>", true, Map.of());
        return true;
    }

    /**
     * No permission is checked for web as a whole. Each branch checks its own node: firstgate.web
     * for status and url, firstgate.web.start for start, stop and restart, and firstgate.web.token
     * for the token commands.
     */
    private boolean handleWeb(CommandSender sender, String[] args) {
        if (args.length == 1 || args[1].equalsIgnoreCase("status")) {
            if (!hasPermission(sender, "firstgate.web")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); return true; }
            sendWebStatus(sender);
            return true;
        }
        return switch (args[1].toLowerCase()) {
            case "start" -> {
                if (!hasPermission(sender, "firstgate.web.start")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); yield true; }
                // The URL is logged even when the start fails, so the admin log alone does not
                // show whether the panel came up.
                boolean started = plugin.getWebServerManager().start();
                plugin.getMessageUtil().sendText(sender, started ? "<green>FirstGate Web Panel started at " + plugin.getWebServerManager().getUrl() : "<red>FirstGate Web Panel could not start. Check console for details.", true, Map.of());
                plugin.getAdminLogger().logAction(sender.getName(), "web start", plugin.getWebServerManager().getUrl());
                yield true;
            }
            case "stop" -> {
                if (!hasPermission(sender, "firstgate.web.start")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); yield true; }
                plugin.getWebServerManager().stop();
                plugin.getMessageUtil().sendText(sender, "<yellow>FirstGate Web Panel stopped.", true, Map.of());
                plugin.getAdminLogger().logAction(sender.getName(), "web stop", "-");
                yield true;
            }
            case "restart" -> {
                if (!hasPermission(sender, "firstgate.web.start")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); yield true; }
                boolean started = plugin.getWebServerManager().restart();
                plugin.getMessageUtil().sendText(sender, started ? "<green>FirstGate Web Panel restarted at " + plugin.getWebServerManager().getUrl() : "<red>FirstGate Web Panel could not restart. Check console for details.", true, Map.of());
                plugin.getAdminLogger().logAction(sender.getName(), "web restart", plugin.getWebServerManager().getUrl());
                yield true;
            }
            // Prints the current token in plain text to whoever has the token permission, after a
            // warning line.
            case "token" -> {
                if (!hasPermission(sender, "firstgate.web.token")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); yield true; }
                plugin.getMessageUtil().sendText(sender, "<yellow>Do not share this token publicly.", true, Map.of());
                plugin.getMessageUtil().sendText(sender, "<green>Web token: <white>" + plugin.getWebConfigManager().getToken(), true, Map.of());
                yield true;
            }
            case "reset-token" -> {
                if (!hasPermission(sender, "firstgate.web.token")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); yield true; }
                // A failed backup of web.yml only logs a warning; the token reset still goes
                // ahead.
                try { plugin.getBackupManager().backupWeb(); } catch (Exception exception) { plugin.getLogger().warning("Could not back up web.yml before token reset: " + exception.getMessage()); }
                plugin.getWebConfigManager().resetToken(true);
                // Sessions are invalidated after the token changes, so logins made with the old
                // token stop working immediately.
                plugin.getWebAuthManager().invalidateAll();
                plugin.getMessageUtil().sendText(sender, "<green>Web token reset. Existing web sessions were invalidated.", true, Map.of());
                plugin.getAdminLogger().logAction(sender.getName(), "web reset token", "web.yml");
                yield true;
            }
            case "url" -> {
                if (!hasPermission(sender, "firstgate.web")) { plugin.getMessageUtil().send(sender, "messages.no-permission"); yield true; }
                plugin.getMessageUtil().sendText(sender, "<green>Web URL: <white>" + plugin.getWebServerManager().getUrl(), true, Map.of());
                if ("0.0.0.0".equals(plugin.getWebConfigManager().getHost())) sender.sendMessage("Replace 0.0.0.0 with your real server IP when opening the panel from another device.");
                yield true;
            }
            default -> {
                plugin.getMessageUtil().sendText(sender, "<red>Usage: /firstgate web <start|stop|restart|status|token|reset-token|url>", true, Map.of());
                yield true;
            }
        };
    }

    /**
     * Mixes configured values (enabled, host, port) with live state (running, URL). A mismatch,
     * such as enabled but not running, shows up here.
     */
    private void sendWebStatus(CommandSender sender) {
        plugin.getMessageUtil().sendText(sender, "<green>FirstGate Web Panel:", true, Map.of());
        sender.sendMessage("- Enabled: " + plugin.getWebConfigManager().isEnabled());
        sender.sendMessage("- Running: " + plugin.getWebServerManager().isRunning());
        sender.sendMessage("- URL: " + plugin.getWebServerManager().getUrl());
        sender.sendMessage("- Host: " + plugin.getWebConfigManager().getHost());
        sender.sendMessage("- Port: " + plugin.getWebConfigManager().getPort());
        // The extra lines appear only for the all-interfaces bind address. They give a
        // network-exposure warning and a URL pattern using the configured port.
        if ("0.0.0.0".equals(plugin.getWebConfigManager().getHost())) {
            sender.sendMessage("- Security: 0.0.0.0 may expose the panel to your network. Keep the token private.");
            sender.sendMessage("- From another device, open http://YOUR_SERVER_IP:" + plugin.getWebConfigManager().getPort());
        }
    }

    /**
     * Lists only the subcommands the sender may run. help and version are always shown because
     * they are never gated. Admins see every line because hasPermission accepts firstgate.admin
     * for each node.
     */
    private void sendHelp(CommandSender sender) {
        plugin.getMessageUtil().send(sender, "messages.help-header");
        sender.sendMessage("/firstgate help");
        if (hasPermission(sender, "firstgate.reload")) sender.sendMessage("/firstgate reload");
        if (hasPermission(sender, "firstgate.setup")) { sender.sendMessage("/firstgate settutorial"); sender.sendMessage("/firstgate setmainspawn"); }
        if (hasPermission(sender, "firstgate.rules")) { sender.sendMessage("/firstgate rules"); sender.sendMessage("/firstgate accept"); sender.sendMessage("/rules"); sender.sendMessage("/rules accept"); }
        if (hasPermission(sender, "firstgate.status")) sender.sendMessage("/firstgate status <player>");
        if (hasPermission(sender, "firstgate.reset")) { sender.sendMessage("/firstgate reset <player>"); sender.sendMessage("/firstgate complete <player>"); }
        if (hasPermission(sender, "firstgate.protect")) { sender.sendMessage("/firstgate protect <player> <minutes>"); sender.sendMessage("/firstgate unprotect <player>"); }
        if (hasPermission(sender, "firstgate.admin")) sender.sendMessage("/firstgate sendrules <player>");
        if (hasPermission(sender, "firstgate.kit.give")) sender.sendMessage("/firstgate kit give <player>");
        if (hasPermission(sender, "firstgate.database")) sender.sendMessage("/firstgate database status|migrate|backup");
        if (hasPermission(sender, "firstgate.web")) sender.sendMessage("/firstgate web status");
        if (hasPermission(sender, "firstgate.web")) sender.sendMessage("/firstgate web url");
        if (hasPermission(sender, "firstgate.web.start")) sender.sendMessage("/firstgate web start|stop|restart");
        if (hasPermission(sender, "firstgate.web.token")) sender.sendMessage("/firstgate web token|reset-token");
        sender.sendMessage("/firstgate version");
    }

    /**
     * An exact online name is tried first. If it matches, a profile is fetched or created from the
     * live player's UUID and current name. Otherwise the lookup falls back to findProfile on the
     * raw input, which can return null; callers turn that into player-not-found.
     */
    private PlayerProfile resolveProfile(String input) {
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) return plugin.getPlayerDataManager().getOrCreateProfile(online.getUniqueId(), online.getName());
        return plugin.getPlayerDataManager().findProfile(input);
    }

    /**
     * A null or blank stored name falls back to the UUID string, so messages and log entries
     * always name the profile somehow.
     */
    private String safeName(PlayerProfile profile) {
        return profile.getLastKnownName() == null || profile.getLastKnownName().isBlank() ? profile.getUuid().toString() : profile.getLastKnownName();
    }

    /**
     * firstgate.admin is checked first and short-circuits, so it acts as a master node over every
     * specific permission used in this executor.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission("firstgate.admin") || sender.hasPermission(permission);
    }
}
