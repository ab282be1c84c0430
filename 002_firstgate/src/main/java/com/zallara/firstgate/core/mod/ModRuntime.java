/*
 * Runs new-player onboarding for a modded server through a reflection bridge. initialize builds
 * the config, the profile store, the web server and a one-thread daemon scheduler; serverStarted
 * hands the server object to the bridge and, once, starts the protection reminder timer, the
 * config checks and the web panel. Join, quit and damage events and the /firstgate and /rules
 * commands change PlayerProfile objects through the onboarding state machine and protection policy
 * and then save the whole store. The web server reads and changes that same state through the
 * public status, settings and api methods, which answer with plain maps and lists built by object
 * and reply. Timed work goes from the scheduler to bridge.execute.
 */
package com.zallara.firstgate.core.mod;

import com.zallara.firstgate.core.bootstrap.FirstGateModBootstrap;
import com.zallara.firstgate.core.model.FGItem;
import com.zallara.firstgate.core.model.FGLocation;
import com.zallara.firstgate.core.model.OnboardingResult;
import com.zallara.firstgate.core.model.PlayerProfile;
import com.zallara.firstgate.core.platform.FGFeature;
import com.zallara.firstgate.core.service.OnboardingStateMachine;
import com.zallara.firstgate.core.service.ProtectionPolicy;
import com.zallara.firstgate.core.util.CoreBackupUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

/**
 * The mod's one runtime: the loader adapters hand it commands, lifecycle, join/quit and damage
 * events, and the web server asks it for the panel's data. Messages, config keys, admin-log lines
 * and JSON shapes follow the Bukkit plugin, so one config.yml and one web front end serve both.
 * Everything that touches players runs on the server thread; the scheduler only hands tasks over.
 */
public final class ModRuntime {
    /**
     * Used in log prefixes, the version command, status() and help output.
     */
    private static final String NAME = "FirstGate";
    private static final String VERSION = "1.0.0";
    /**
     * One pattern for admin-log lines and for every timestamp shown in chat and on the panel.
     */
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Reported to the panel as labels through label(), e.g. CHAT_RULES becomes "Chat Rules".
     */
    private static final EnumSet<FGFeature> FEATURES = EnumSet.of(FGFeature.CHAT_RULES, FGFeature.STARTER_KIT,
            FGFeature.NEW_PLAYER_PROTECTION, FGFeature.WEB_PANEL, FGFeature.SPAWN_TELEPORT, FGFeature.ACTIONBAR,
            FGFeature.CONFIG_EDITOR, FGFeature.WEB_PLAYER_ACTIONS);
    /**
     * Matches <name> or </name> with lowercase letters and underscores; group 1 holds the slash of
     * a closing tag and group 2 the name.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-z_]+)>");
    /**
     * Tag names mapped to legacy formatting code characters; format puts the section sign in front
     * of each.
     */
    private static final Map<String, String> COLOURS = Map.ofEntries(Map.entry("black", "0"), Map.entry("dark_blue", "1"),
            Map.entry("dark_green", "2"), Map.entry("dark_aqua", "3"), Map.entry("dark_red", "4"), Map.entry("dark_purple", "5"),
            Map.entry("gold", "6"), Map.entry("gray", "7"), Map.entry("dark_gray", "8"), Map.entry("blue", "9"),
            Map.entry("green", "a"), Map.entry("aqua", "b"), Map.entry("red", "c"), Map.entry("light_purple", "d"),
            Map.entry("yellow", "e"), Map.entry("white", "f"), Map.entry("obfuscated", "k"), Map.entry("bold", "l"),
            Map.entry("strikethrough", "m"), Map.entry("underlined", "n"), Map.entry("italic", "o"), Map.entry("reset", "r"));

    private final String platformName;
    /**
     * Every server, player and command-source call goes through this bridge; it only learns the
     * server in serverStarted.
     */
    private final MinecraftReflection bridge = new MinecraftReflection();
    private final OnboardingStateMachine onboarding = new OnboardingStateMachine();
    private final ProtectionPolicy protection = new ProtectionPolicy();
    /**
     * config, data, web and scheduler are set in initialize and stay null if it fails early, which
     * is why saveData and handleJoin check data for null.
     */
    private ModConfig config;
    private ModProfileStore data;
    private ModWebServer web;
    private ScheduledExecutorService scheduler;
    /**
     * The current fixed-rate protection tick, kept so startTasks can cancel it before scheduling a
     * new one.
     */
    private ScheduledFuture<?> reminderTask;
    /**
     * True only after the store's initialize succeeded; while false, databaseCount answers -1 and
     * status shows the database as inactive.
     */
    private boolean connected;
    /**
     * Guards the one-time part of serverStarted; read and written only inside that synchronized
     * method.
     */
    private boolean started;

    public ModRuntime(String platformName) {
        this.platformName = platformName;
    }

    /**
     * Never throws: a failure is logged and the mod keeps loading with what could be set up.
     */
    public void initialize() {
        try {
            // Gives the data folder that ModConfig is built on.
            Path folder = FirstGateModBootstrap.bootstrap(platformName);
            config = new ModConfig(folder);
            data = new ModProfileStore(platformName, config);
            web = new ModWebServer(this);
            // One thread runs every delayed and repeating task in order of due time; as a daemon
            // it does not hold the JVM open at shutdown.
            scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "FirstGate-Scheduler-" + platformName);
                thread.setDaemon(true);
                return thread;
            });
            // Runs after every object is built, so a load failure still leaves config, data, web
            // and scheduler set.
            config.load();
            try {
                data.initialize();
                connected = true;
                log("Player storage active: " + data.backend() + " (" + data.location() + ").");
            } catch (SQLException exception) {
                warn("Database storage could not start; profiles are kept in memory only: " + exception.getMessage());
            }
            log(NAME + " v" + VERSION + " initialized for " + platformName + ". Data folder: " + folder);
        } catch (Exception exception) {
            warn("Could not initialize " + NAME + ": " + exception.getMessage());
        }
    }

    public void log(String message) {
        System.out.println("[" + NAME + "] " + message);
    }

    public void warn(String message) {
        System.out.println("[" + NAME + "] WARNING: " + message);
    }

    public void registerCommands(Object dispatcher) {
        // LinkageError is caught as well as runtime errors, so a registrar class that cannot be
        // linked only logs a warning instead of stopping the mod from loading.
        try {
            new ModCommandRegistrar(this).register(dispatcher);
        } catch (RuntimeException | LinkageError error) {
            warn("Could not register commands: " + error.getMessage());
        }
    }

    /**
     * Called on server start and, on Fabric, on every join: the server is always taken, the
     * timers and the web panel start only once.
     */
    public synchronized void serverStarted(Object server) {
        // A null server is ignored, so a call before the server exists changes nothing.
        if (server == null) return;
        // The bridge takes the newest server object on every call, before the started check.
        bridge.setServer(server);
        if (started) return;
        started = true;
        startTasks();
        runConfigurationChecks();
        // The panel starts only when web.enabled in web.yml is true, which is the default.
        if (config.webBoolean("web.enabled", true)) web.start();
    }

    public void shutdown() {
        // The web panel stops first, then the scheduler drops pending tasks, so no further tick or
        // delayed join task starts before the final save.
        if (web != null) web.stop();
        if (scheduler != null) scheduler.shutdownNow();
        saveData();
        log(NAME + " disabled cleanly.");
    }

    public void handleJoin(Object player) {
        // A player the bridge gives no UUID for, or a store that never got built, is skipped
        // without saving.
        UUID uuid = bridge.uuid(player);
        if (uuid == null || data == null) return;
        String name = bridge.name(player);
        // Read before getOrCreate, so it tells whether the profile was known at the moment of
        // joining; it decides the welcome message and the tutorial teleport.
        boolean existing = data.profiles().containsKey(uuid);
        PlayerProfile profile = data.getOrCreate(uuid, name);
        String previous = profile.getLastKnownName();
        // Resets only when a stored name exists and differs ignoring case, e.g. Alex joining as
        // Steve, and reset-on-name-change is on; passing false clears protection instead of
        // starting a timer, so the onboarding branch below can protect anew.
        if (previous != null && !previous.isBlank() && !previous.equalsIgnoreCase(name)
                && config.configBoolean("onboarding.reset-on-name-change", false)) {
            reset(profile, false);
        }
        // First join and first platform are only filled when unset, so later joins keep the
        // original values.
        if (profile.getFirstJoin() <= 0L) profile.setFirstJoin(System.currentTimeMillis());
        if (profile.getFirstPlatformSeen() == null || profile.getFirstPlatformSeen().isBlank()) profile.setFirstPlatformSeen(platformName);
        profile.setLastSeen(System.currentTimeMillis());
        profile.setLastKnownName(name);

        // Onboarding disabled or already completed means only the optional returning-player
        // message, which is off by default.
        if (!config.configBoolean("onboarding.enabled", true) || profile.isCompleted()) {
            if (config.configBoolean("messages.returning-player-enabled", false)) {
                message(player, "messages.returning-player-message", "player", name);
            }
        } else {
            // Protection is not re-applied to a protected player, so a rejoin keeps its timer.
            if (config.configBoolean("protection.enabled", true) && !isProtected(profile, player)) {
                // The duration is at least one minute: a configured 0 or negative value becomes 1.
                protect(profile, player, Math.max(1, config.configInt("protection.duration-minutes", 5)));
            }
            // Only a profile that did not exist before this join goes to the tutorial.
            boolean tutorial = !existing && config.configBoolean("onboarding.teleport-to-tutorial-on-first-join", true);
            if (!existing) message(player, "messages.first-join-welcome", "player", name);
            // One and two seconds, the Bukkit plugin's 20 and 40 ticks: the rules follow the
            // tutorial teleport. Both re-check the player, who may have left or finished meanwhile.
            if (tutorial) {
                later(1000L, () -> {
                    Object online = online(uuid);
                    if (online != null && !profile.isCompleted()) teleport(online, "tutorial");
                });
            }
            if (config.configBoolean("onboarding.require-rules-acceptance", true)
                    && config.configBoolean("rules.gui-enabled", true) && !profile.isRulesAccepted()) {
                // The rules wait two seconds when a tutorial teleport is pending at one second,
                // otherwise one second.
                later(tutorial ? 2000L : 1000L, () -> {
                    Object online = online(uuid);
                    if (online != null && !profile.isRulesAccepted()) sendRules(online);
                });
            }
        }
        // One save covers every profile change made above; the delayed tasks save nothing
        // themselves.
        saveData();
    }

    public void handleQuit(Object player) {
        UUID uuid = bridge.uuid(player);
        // Even a player without a profile or UUID triggers a full save while the store exists.
        if (data == null) return;
        PlayerProfile profile = uuid == null ? null : data.profiles().get(uuid);
        if (profile != null) profile.setLastSeen(System.currentTimeMillis());
        saveData();
    }

    /**
     * The Bukkit DamageListener's rules. Never throws, since a NeoForge handler would pass the
     * exception on to the event bus.
     */
    public boolean shouldCancelDamage(Object victim, Object damageSource) {
        try {
            // Null for a victim that has no stored profile and is not an online player, such as a
            // mob.
            PlayerProfile victimProfile = profileOf(victim);
            Object attacker = bridge.damageSourceEntity(damageSource);
            PlayerProfile attackerProfile = profileOf(attacker);
            // Every entity has a UUID, so only an attacker with a profile counts as a player.
            boolean attackerIsPlayer = attackerProfile != null;
            // Only a protected victim can be shielded here; the checks go player attacker, then
            // mob attacker, then damage with no attacker.
            if (victimProfile != null && isProtected(victimProfile, victim)) {
                if (attackerIsPlayer && config.configBoolean("protection.block-pvp-damage-to-protected-player", true)) return true;
                if (attacker != null && !attackerIsPlayer && config.configBoolean("protection.block-mob-damage-to-protected-player", true)) return true;
                if (attacker == null) {
                    // For damage without an attacking entity the bridge's damage key picks the
                    // setting; any key not listed lets the damage through, and fire and lava pass
                    // by default.
                    return switch (bridge.damageKey(damageSource)) {
                        case "fall" -> config.configBoolean("protection.block-fall-damage", true);
                        case "infire", "onfire", "hotfloor", "campfire" -> config.configBoolean("protection.block-fire-damage", false);
                        case "lava" -> config.configBoolean("protection.block-lava-damage", false);
                        default -> false;
                    };
                }
            }
            // Otherwise a protected player hitting another player is blocked by default; the
            // victim must have a profile, so hitting a mob is never cancelled here.
            return attackerProfile != null && victimProfile != null && isProtected(attackerProfile, attacker)
                    && config.configBoolean("protection.block-protected-player-pvp-attacks", true);
        } catch (RuntimeException exception) {
            warn("Damage check failed: " + exception.getMessage());
            // A failed check lets the damage through.
            return false;
        }
    }

    public boolean isAdmin(Object source) {
        // Admin means the bridge reports permission level 2 for this source.
        return bridge.hasPermission(source, 2);
    }

    public int handleRulesCommand(Object source, boolean accept) {
        Object player = bridge.playerFromSource(source);
        if (player == null) {
            message(source, "messages.player-only");
        } else if (accept) {
            acceptRules(player);
        } else {
            sendRules(player);
        }
        // Always returns 1, the result handed back to the command dispatcher, also after errors
        // shown to the sender.
        return 1;
    }

    public int handleMainCommand(Object source, String... args) {
        try {
            // args[0] is the subcommand; a subcommand given without the arguments it reads ends in
            // an exception that the catch below reports.
            switch (args[0]) {
                case "reload" -> {
                    reload();
                    message(source, "messages.config-reloaded");
                    audit(source, "reload", "-");
                }
                // Both spawn commands share one method; the flag picks the tutorial or main key.
                case "settutorial", "setmainspawn" -> setSpawnCommand(source, args[0].equals("settutorial"));
                case "version" -> text(source, "<green>" + NAME + " v" + VERSION + " running on " + serverVersion()
                        + " | Storage: " + data.backend() + " | Web: " + (web.isRunning() ? "running" : "stopped"));
                case "status" -> statusCommand(source, args[1]);
                case "reset", "complete" -> resetCommand(source, args[1], args[0].equals("reset"));
                case "protect", "unprotect" -> protectCommand(source, args);
                case "sendrules" -> {
                    Object target = bridge.findPlayer(args[1]);
                    if (target == null) {
                        message(source, "messages.player-not-found");
                    } else {
                        sendRules(target);
                        message(source, "messages.rules-sent", "player", bridge.name(target));
                        audit(source, "send rules", bridge.name(target));
                    }
                }
                case "kit" -> kitCommand(source, args[2]);
                case "database" -> databaseCommand(source, args[1]);
                case "web" -> webCommand(source, args[1]);
                // "help" and any unknown word both show the help list.
                default -> helpCommand(source);
            }
        } catch (Exception exception) {
            warn("Command /firstgate " + String.join(" ", args) + " failed: " + exception.getMessage());
            text(source, "<red>The command failed. Check the server console for details.");
        }
        return 1;
    }

    private void helpCommand(Object source) {
        // Checked once so every admin-only line is added or left out together.
        boolean admin = isAdmin(source);
        message(source, "messages.help-header");
        List<String> lines = new ArrayList<>(List.of("/firstgate help"));
        if (admin) lines.addAll(List.of("/firstgate reload", "/firstgate settutorial", "/firstgate setmainspawn"));
        lines.addAll(List.of("/firstgate rules", "/firstgate accept", "/rules", "/rules accept"));
        if (admin) {
            // The bridge strips every <...> span from chat, so arguments are shown in parentheses.
            lines.addAll(List.of("/firstgate status (player)", "/firstgate reset (player)", "/firstgate complete (player)",
                    "/firstgate protect (player) (minutes)", "/firstgate unprotect (player)", "/firstgate sendrules (player)",
                    "/firstgate kit give (player)", "/firstgate database status|migrate|backup", "/firstgate web status",
                    "/firstgate web url", "/firstgate web start|stop|restart", "/firstgate web token|reset-token"));
        }
        lines.add("/firstgate version");
        lines.forEach(line -> bridge.send(source, line));
    }

    /**
     * Needs a player source because the spawn is taken from that player's position; the audit
     * records the dimension as its target.
     */
    private void setSpawnCommand(Object source, boolean tutorial) throws IOException {
        Object player = bridge.playerFromSource(source);
        if (player == null) {
            message(source, "messages.player-only");
            return;
        }
        setSpawn(tutorial ? "tutorial" : "main", player);
        message(source, tutorial ? "messages.tutorial-set" : "messages.main-spawn-set");
        audit(source, tutorial ? "set tutorial spawn" : "set main spawn", bridge.location(player).dimension());
    }

    private void statusCommand(Object source, String input) {
        PlayerProfile profile = resolve(input);
        if (profile == null) {
            message(source, "messages.player-not-found");
            return;
        }
        // Protected is shown as remaining time above zero, computed the same way the panel's
        // summary does it.
        long remaining = protection.state(profile).remainingMillis();
        Object online = online(profile.getUuid());
        message(source, "messages.status-header", "player", safeName(profile));
        List<String> lines = new ArrayList<>(List.of("Name: " + safeName(profile), "UUID: " + profile.getUuid(),
                "Completed: " + profile.isCompleted(), "Rules accepted: " + profile.isRulesAccepted(),
                "Starter kit received: " + profile.isStarterKitReceived(), "Protected: " + (remaining > 0L),
                "Protection remaining: " + duration(remaining), "First join: " + timestamp(profile.getFirstJoin()),
                "Last seen: " + timestamp(profile.getLastSeen()), "First platform seen: " + profile.getFirstPlatformSeen(),
                "Reset count: " + profile.getResetCount(), "Completed at: " + timestamp(profile.getCompletedAt()),
                "Online: " + (online != null)));
        if (online != null) {
            MinecraftReflection.LocationSnapshot location = bridge.location(online);
            // Coordinates are rounded to one decimal: 12.345 times 10 is 123.45, rounds to 123,
            // and gives 12.3.
            lines.add("Location: " + location.dimension() + " " + Math.round(location.x() * 10.0D) / 10.0D + ", "
                    + Math.round(location.y() * 10.0D) / 10.0D + ", " + Math.round(location.z() * 10.0D) / 10.0D);
        }
        lines.forEach(line -> bridge.send(source, line));
    }

    private void resetCommand(Object source, String input, boolean reset) {
        PlayerProfile profile = resolve(input);
        if (profile == null) {
            message(source, "messages.player-not-found");
            return;
        }
        // reset restarts protection when it is enabled; complete may end it, depending on
        // protection.end-when-onboarding-complete.
        if (reset) reset(profile, true);
        else complete(profile);
        saveData();
        String kind = reset ? "reset" : "complete";
        // The key is built from the action, giving messages.profile-reset or
        // messages.profile-complete, and the -notified variant for the target.
        message(source, "messages.profile-" + kind, "player", safeName(profile));
        Object target = online(profile.getUuid());
        // The target is told only when online and not the same player who ran the command.
        if (target != null && !profile.getUuid().equals(bridge.uuid(bridge.playerFromSource(source)))) {
            message(target, "messages.profile-" + kind + "-notified");
        }
        audit(source, kind + " player", safeName(profile));
    }

    private void protectCommand(Object source, String[] args) {
        PlayerProfile profile = resolve(args[1]);
        if (profile == null) {
            message(source, "messages.player-not-found");
            return;
        }
        // May be null for an offline profile; protect then only stores the time and sends no
        // message.
        Object target = online(profile.getUuid());
        if (args[0].equals("protect")) {
            // Minutes are parsed as typed, without the 1 to 10080 range the web API applies; a
            // non-number throws and handleMainCommand reports a failed command.
            protect(profile, target, Integer.parseInt(args[2]));
            message(source, "messages.player-protected", "player", safeName(profile), "minutes", args[2]);
        } else {
            protection.unprotect(profile);
            saveData();
            message(source, "messages.player-unprotected", "player", safeName(profile));
            if (target != null && !profile.getUuid().equals(bridge.uuid(bridge.playerFromSource(source)))) {
                message(target, "messages.protection-ended");
            }
        }
        audit(source, args[0] + " player", safeName(profile));
    }

    /**
     * Takes args[2] because the syntax is "kit give (player)"; only online players can receive a
     * kit.
     */
    private void kitCommand(Object source, String input) {
        Object target = bridge.findPlayer(input);
        if (target == null) {
            message(source, "messages.player-not-found");
            return;
        }
        // profileOf creates a profile for an online player who has none, so this is not null for a
        // player the bridge gives a UUID.
        PlayerProfile profile = profileOf(target);
        String name = bridge.name(target);
        // A kit already marked received is never given twice through this command.
        if (profile.isStarterKitReceived()) {
            text(source, "<yellow>That player has already received a starter kit.");
            return;
        }
        // giveKit marks the kit received and saves only when at least one item was handed over.
        boolean gave = giveKit(target, profile);
        text(source, gave ? "<green>Starter kit given to <player>." : "<red>No valid starter kit items were configured.", "player", name);
        if (gave && !profile.getUuid().equals(bridge.uuid(bridge.playerFromSource(source)))) message(target, "messages.starter-kit-given");
        audit(source, "give starter kit", name);
    }

    private void databaseCommand(Object source, String action) {
        switch (action) {
            case "status" -> {
                Map<String, Object> status = databaseStatus();
                List<String> lines = new ArrayList<>(List.of("FirstGate storage:", "- Configured: " + status.get("storageType"),
                        "- Active: " + status.get("activeBackend"), "- Database active: " + status.get("connected"),
                        "- Schema version: " + status.get("schemaVersion"), "- Location: " + status.get("location"),
                        "- Tracked profiles in memory: " + status.get("totalPlayers")));
                // Counts of -1 mean the database is not active or the count failed, so those lines
                // are left out.
                if ((int) status.get("databasePlayers") >= 0) lines.add("- Profiles in database: " + status.get("databasePlayers"));
                if ((int) status.get("adminActions") >= 0) lines.add("- Admin actions in database: " + status.get("adminActions"));
                String health = String.valueOf(status.get("health"));
                // An error health text starts with "unavailable: ", which is 13 characters, so
                // substring(13) leaves just the error message in parentheses.
                lines.add(health.startsWith("unavailable: ") ? "- Health: unavailable (" + health.substring(13) + ")" : "- Health: " + health);
                lines.forEach(line -> bridge.send(source, line));
            }
            case "migrate" -> {
                try {
                    int migrated = migrateYaml();
                    text(source, "<green>Migrated <count> YAML profile(s) to database.", "count", String.valueOf(migrated));
                    audit(source, "database migrate", "players.yml");
                } catch (Exception exception) {
                    text(source, "<red>Database migration failed: " + exception.getMessage());
                }
            }
            // "backup" and any other action land here and create a database backup.
            default -> {
                try {
                    String file = data.backupDatabase().getFileName().toString();
                    text(source, "<green>Database backup created: <file>", "file", file);
                    audit(source, "database backup", file);
                } catch (Exception exception) {
                    text(source, "<red>Database backup failed: " + exception.getMessage());
                }
            }
        }
    }

    private void webCommand(Object source, String action) throws Exception {
        // Read once for the url hint and the status lines below.
        String host = config.webString("web.host", "0.0.0.0");
        switch (action) {
            case "start" -> {
                // start reports whether the panel is running afterwards; the audit line is written
                // either way.
                boolean running = web.start();
                text(source, running ? "<green>FirstGate Web Panel started at " + webUrl() : "<red>FirstGate Web Panel could not start. Check console for details.");
                audit(source, "web start", webUrl());
            }
            case "stop" -> {
                web.stop();
                text(source, "<yellow>FirstGate Web Panel stopped.");
                audit(source, "web stop", "-");
            }
            case "restart" -> {
                web.stop();
                // The config is re-read between stop and start, so a changed host or port in
                // web.yml takes effect on restart.
                config.reload();
                boolean running = web.start();
                text(source, running ? "<green>FirstGate Web Panel restarted at " + webUrl() : "<red>FirstGate Web Panel could not restart. Check console for details.");
                audit(source, "web restart", webUrl());
            }
            case "token" -> {
                text(source, "<yellow>Do not share this token publicly.");
                // Prints the current token in chat to the sender only.
                text(source, "<green>Web token: <white>" + config.webString("web.token", ""));
            }
            case "reset-token" -> {
                resetWebToken();
                // Sessions are dropped after the new token is saved, so old panel logins end at
                // once.
                web.invalidateAllSessions();
                text(source, "<green>Web token reset. Existing web sessions were invalidated.");
                audit(source, "web reset token", "web.yml");
            }
            case "url" -> {
                text(source, "<green>Web URL: <white>" + webUrl());
                if ("0.0.0.0".equals(host)) bridge.send(source, "Replace 0.0.0.0 with your real server IP when opening the panel from another device.");
            }
            default -> {
                text(source, "<green>FirstGate Web Panel:");
                List<String> lines = new ArrayList<>(List.of("- Enabled: " + config.webBoolean("web.enabled", true),
                        "- Running: " + web.isRunning(), "- URL: " + webUrl(), "- Host: " + host,
                        "- Port: " + config.webInt("web.port", 8087)));
                if ("0.0.0.0".equals(host)) {
                    lines.add("- Security: 0.0.0.0 may expose the panel to your network. Keep the token private.");
                    lines.add("- From another device, open " + publicWebUrl());
                }
                lines.forEach(line -> bridge.send(source, line));
            }
        }
    }

    /**
     * The rules go to chat, with a clickable accept in place of the Bukkit chest GUI.
     */
    private void sendRules(Object player) {
        bridge.send(player, format(config.configString("rules.gui-title", "<green>Server Rules")));
        config.stringList("rules.rules").forEach(rule -> bridge.send(player, format(rule)));
        // Every <...> tag is stripped from the button name because it is shown as plain clickable
        // text inside brackets.
        String button = config.configString("rules.accept-button-name", "<green>Accept Rules").replaceAll("<[^>]+>", "");
        // Clicking the text runs /rules accept for the player.
        bridge.sendClickable(player, "[" + button + "]", "/rules accept");
    }

    private void acceptRules(Object player) {
        PlayerProfile profile = profileOf(player);
        // Read before anything changes, so the completion message goes out only on the first
        // completion.
        boolean wasCompleted = profile.isCompleted();
        // The kit is given below and only marked received once an item was handed over.
        OnboardingResult result = onboarding.acceptRules(profile, false, false);
        // The state machine's first message key names the messages entry to send.
        message(player, "messages." + result.messages().get(0));
        if (config.configBoolean("onboarding.give-starter-kit-after-rules", true) && config.configBoolean("starter-kit.enabled", true)
                && !profile.isStarterKitReceived() && giveKit(player, profile)) {
            message(player, "messages.starter-kit-given");
        }
        // Teleport happens before completion, and a missing main spawn only makes the teleport
        // return false.
        if (config.configBoolean("onboarding.teleport-to-main-spawn-after-accept", true)) teleport(player, "main");
        if (config.configBoolean("onboarding.complete-after-rules-accepted", true)) {
            complete(profile);
            // A player who was already complete is completed again but not told again.
            if (!wasCompleted) message(player, "messages.onboarding-complete");
        }
        // Saves once for rules, kit, teleport and completion together.
        saveData();
    }

    private void complete(PlayerProfile profile) {
        onboarding.complete(profile, true);
        // Off by default, so a completed player normally keeps protection until it runs out.
        if (config.configBoolean("protection.end-when-onboarding-complete", false)) protection.unprotect(profile);
    }

    private void reset(PlayerProfile profile, boolean reapplyProtection) {
        onboarding.reset(profile);
        // Every reset, from command, web or name change, raises the reset count.
        profile.incrementResetCount();
        profile.setUpdatedAt(System.currentTimeMillis());
        if (reapplyProtection && config.configBoolean("protection.enabled", true)) {
            // Sets the end time directly, now plus minutes times 60000, e.g. 5 minutes gives
            // 300000 ms; unlike protect it sends no message and does not save, so callers save
            // afterwards.
            profile.setProtectedUntil(System.currentTimeMillis() + Math.max(1, config.configInt("protection.duration-minutes", 5)) * 60000L);
        } else {
            protection.unprotect(profile);
        }
    }

    private void protect(PlayerProfile profile, Object player, int minutes) {
        // Stores the new end time and saves before telling the player.
        protection.protect(profile, Duration.ofMinutes(minutes));
        saveData();
        if (player != null && config.configBoolean("protection.reminder-enabled", true)) {
            // minutes times 60000L is long arithmetic, e.g. 5 becomes 300000 ms and reads "5m".
            message(player, "messages.protected-message", "time", duration(minutes * 60000L));
        }
    }

    /**
     * Clears an expired protection on the spot, saves, and tells the player once.
     */
    private boolean isProtected(PlayerProfile profile, Object player) {
        // A player still protected returns true without saving anything.
        if (protection.state(profile).protectedNow()) return true;
        // Only when cleanupExpired reports a change is the store saved and the player told, so the
        // ended message is sent once per expiry.
        if (protection.cleanupExpired(profile)) {
            saveData();
            if (player != null) message(player, "messages.protection-ended");
        }
        return false;
    }

    private void tickProtection() {
        // The loop walks a copy of the profiles instead of the store's live map.
        List<PlayerProfile> profiles = new ArrayList<>(data.profiles().values());
        for (PlayerProfile profile : profiles) {
            Object online = online(profile.getUuid());
            // Run for offline profiles too, so expired protection is cleared even for players who
            // are not online, with no message sent.
            isProtected(profile, online);
            // Online players still holding a protection time get an action-bar reminder with the
            // remaining time; the text is formatted without the message prefix.
            if (online != null && profile.getProtectedUntil() > 0L && config.configBoolean("protection.reminder-enabled", true)) {
                bridge.sendActionBar(online, format(config.configString("messages.protected-message", ""),
                        "time", duration(protection.state(profile).remainingMillis())));
            }
        }
    }

    private void startTasks() {
        // Cancels the previous timer first, so a reload or settings save never leaves two reminder
        // loops running.
        if (reminderTask != null) reminderTask.cancel(false);
        if (scheduler == null || scheduler.isShutdown()) return;
        // At least 5 seconds: a configured 2 becomes 5; the first tick comes after one interval,
        // not at once.
        long interval = Math.max(5, config.configInt("protection.reminder-interval-seconds", 30));
        // The scheduler thread only hands the tick to bridge.execute; the tick itself runs inside
        // guard.
        reminderTask = scheduler.scheduleAtFixedRate(() -> bridge.execute(guard(this::tickProtection)), interval, interval, TimeUnit.SECONDS);
    }

    private void later(long millis, Runnable task) {
        // Tasks asked for after shutdown, or before the scheduler exists, are dropped without
        // notice.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.schedule(() -> bridge.execute(guard(task)), millis, TimeUnit.MILLISECONDS);
        }
    }

    private Runnable guard(Runnable task) {
        // A RuntimeException from the task becomes a warning instead of leaving the runnable.
        return () -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                warn("Scheduled task failed: " + exception.getMessage());
            }
        };
    }

    /**
     * True once at least one configured item was handed over; only then is the kit marked
     * received and saved.
     */
    private boolean giveKit(Object player, PlayerProfile profile) {
        boolean any = false;
        // Every configured item is tried, even after an earlier one fails.
        for (Map<String, Object> map : config.mapList("starter-kit.items")) {
            FGItem item = FGItem.fromMap(map);
            // The amount is capped at 64 per item: an entry asking for 100 gives 64.
            if (bridge.giveItem(player, item.itemId(), Math.min(item.amount(), 64))) {
                any = true;
            } else {
                warn("Skipping invalid starter kit material: " + item.material());
            }
        }
        if (any) {
            profile.setStarterKitReceived(true);
            saveData();
        }
        return any;
    }

    private FGLocation spawn(String key) {
        Map<String, Object> section = config.section("spawns." + key);
        // An empty section means the spawn was never set or was cleared.
        if (section.isEmpty()) return null;
        // The stored world name is passed twice to FGLocation, and a missing world gives an empty
        // string, which spawnStatus reports as "world missing".
        String world = String.valueOf(section.getOrDefault("world", ""));
        // number turns a missing or unparsable coordinate into 0.
        return new FGLocation(world, world, number(section.get("x")), number(section.get("y")), number(section.get("z")),
                (float) number(section.get("yaw")), (float) number(section.get("pitch")));
    }

    private void setSpawn(String key, Object player) throws IOException {
        MinecraftReflection.LocationSnapshot location = bridge.location(player);
        // Insertion order keeps world, x, y, z, yaw, pitch in that order in config.yml.
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("world", location.dimension());
        section.put("x", location.x());
        section.put("y", location.y());
        section.put("z", location.z());
        // Yaw and pitch are stored as doubles, like the coordinates.
        section.put("yaw", (double) location.yaw());
        section.put("pitch", (double) location.pitch());
        config.setConfig("spawns." + key, section);
        // config.yml is written at once; an IOException reaches the caller.
        config.saveConfig();
    }

    private boolean teleport(Object player, String key) {
        FGLocation location = spawn(key);
        if (location == null) {
            // Only a missing tutorial spawn alerts admins; a missing main spawn just returns
            // false.
            if (key.equals("tutorial")) notifyAdmins("Tutorial spawn is not set.");
            return false;
        }
        return bridge.teleport(player, new MinecraftReflection.LocationSnapshot(location.bestWorldId(),
                location.x(), location.y(), location.z(), location.yaw(), location.pitch()));
    }

    private void notifyAdmins(String message) {
        warn(message);
        for (Object player : bridge.onlinePlayers()) {
            // A player's own permission level is read from the command source made for them.
            Object source = bridge.invokeAny(player, List.of("createCommandSourceStack", "getCommandSource"));
            // Players whose command source the bridge cannot get are skipped.
            if (source != null && isAdmin(source)) text(player, "<yellow>" + message);
        }
    }

    private void runConfigurationChecks() {
        // Each check only warns; none stops the start or changes the config.
        if (config.configBoolean("onboarding.teleport-to-tutorial-on-first-join", true) && spawn("tutorial") == null) {
            warn("Tutorial teleport is enabled, but the tutorial spawn has not been set yet.");
        }
        if (config.configBoolean("onboarding.require-rules-acceptance", true) && !config.configBoolean("rules.gui-enabled", true)) {
            warn("Rules acceptance is enabled while auto-opening the rules GUI is disabled.");
        }
        if (config.configBoolean("starter-kit.enabled", true) && config.mapList("starter-kit.items").isEmpty()) {
            warn("Starter kit is enabled, but no starter-kit items are configured.");
        }
    }

    /**
     * Imports players.yml (the Bukkit plugin's YAML store) into the database, after backing up
     * players.yml and, for SQLite, the database file.
     */
    private int migrateYaml() throws Exception {
        // Runs on the server thread through callSync, because it replaces profiles in the live
        // map.
        return callSync(() -> {
            Path file = config.dataFolder().resolve("players.yml");
            Object loaded = new Yaml().load(Files.readString(file, StandardCharsets.UTF_8));
            // A missing or non-map players section gives an empty map, so the backups still run
            // and 0 profiles are imported.
            Map<?, ?> players = loaded instanceof Map<?, ?> root && root.get("players") instanceof Map<?, ?> section ? section : Map.of();
            // players.yml is backed up before anything is written; a missing file already failed
            // at readString above.
            CoreBackupUtil.backup(file, config.dataFolder().resolve("backups"), "players");
            if (data.backend().equals("sqlite")) data.backupDatabase();
            List<PlayerProfile> imported = new ArrayList<>();
            for (Map.Entry<?, ?> entry : players.entrySet()) {
                UUID uuid;
                try {
                    // Keys that are not UUIDs are skipped.
                    uuid = UUID.fromString(String.valueOf(entry.getKey()));
                } catch (IllegalArgumentException exception) {
                    continue;
                }
                // Entries whose value is not a map are skipped too.
                if (!(entry.getValue() instanceof Map<?, ?> p)) continue;
                // Missing numbers become 0, a missing platform becomes "Bukkit", and a flag counts
                // only when it is exactly the boolean true.
                imported.add(new PlayerProfile(uuid, String.valueOf(p.get("name") == null ? "" : p.get("name")), (long) number(p.get("first-join")),
                        (long) number(p.get("last-seen")), p.get("first-platform") == null ? "Bukkit" : String.valueOf(p.get("first-platform")),
                        Boolean.TRUE.equals(p.get("completed")), Boolean.TRUE.equals(p.get("rules-accepted")),
                        Boolean.TRUE.equals(p.get("starter-kit-received")), (long) number(p.get("protected-until")),
                        (long) number(p.get("completed-at")), (int) number(p.get("reset-count")),
                        (long) number(p.get("created-at")), (long) number(p.get("updated-at"))));
            }
            // The imported rows are saved first, then everything in the database is loaded over
            // the in-memory map, replacing profiles with the same UUID, and the merged map is
            // saved.
            data.saveProfiles(imported);
            data.profiles().putAll(data.loadProfiles());
            data.saveAll();
            return imported.size();
        });
    }

    public ModConfig config() {
        return config;
    }

    public ModProfileStore data() {
        return data;
    }

    public String platformName() {
        return platformName;
    }

    public String webUrl() {
        return "http://" + config.webString("web.host", "0.0.0.0") + ":" + config.webInt("web.port", 8087);
    }

    public String publicWebUrl() {
        return "0.0.0.0".equals(config.webString("web.host", "0.0.0.0"))
                ? "http://YOUR_SERVER_IP:" + config.webInt("web.port", 8087) : webUrl();
    }

    public <T> T callSync(Callable<T> callable) throws Exception {
        // Hands the callable to the bridge, which runs it where server work runs and passes back
        // its result or exception.
        return bridge.callSync(callable);
    }

    /**
     * Saves the players, re-reads config.yml and web.yml, restarts the reminder timer and runs the
     * config checks, on the server thread.
     */
    public void reload() throws Exception {
        callSync(() -> {
            // Player data is saved before the config is re-read.
            saveData();
            config.reload();
            // Expired protections are cleared without telling anyone and without a save of their
            // own.
            for (PlayerProfile profile : data.profiles().values()) protection.cleanupExpired(profile);
            // Restarted so a changed reminder interval takes effect.
            startTasks();
            runConfigurationChecks();
            return null;
        });
    }

    /**
     * Backs up web.yml (a failed backup only warns) and stores a new token; the caller drops the
     * sessions.
     */
    public void resetWebToken() throws IOException {
        // A failed backup of web.yml only warns and the new token is still written.
        try {
            CoreBackupUtil.backup(config.webFile(), config.dataFolder().resolve("backups"), "web");
        } catch (IOException exception) {
            warn("Could not back up web.yml before token reset: " + exception.getMessage());
        }
        config.setWeb("web.token", config.generateToken());
        // The generation time is stored next to the new token, as saveSettings does on a token
        // change.
        config.setWeb("web.token-generated-at", System.currentTimeMillis());
        config.saveWeb();
    }

    public Object status() {
        long now = System.currentTimeMillis();
        List<PlayerProfile> profiles = new ArrayList<>(data.profiles().values());
        // The profiles are copied once so every count below comes from the same list.
        long completed = profiles.stream().filter(PlayerProfile::isCompleted).count();
        return object("pluginName", NAME, "pluginVersion", VERSION, "platform", platformName,
                "featureSupport", FEATURES.stream().map(this::label).toList(), "serverVersion", serverVersion(),
                "storageBackend", data.backend(), "databaseActive", connected, "databaseProfiles", databaseCount(true),
                "databaseSchemaVersion", data.schemaVersion(), "databaseAdminActions", databaseCount(false),
                "onlinePlayers", bridge.onlinePlayers().size(), "totalPlayers", profiles.size(), "completed", completed,
                "pending", Math.max(0, profiles.size() - completed),
                "protected", profiles.stream().filter(profile -> profile.getProtectedUntil() > now).count(),
                "rulesAccepted", profiles.stream().filter(PlayerProfile::isRulesAccepted).count(),
                "starterKitsGiven", profiles.stream().filter(PlayerProfile::isStarterKitReceived).count(),
                "tutorialSpawn", spawnStatus("tutorial"), "mainSpawn", spawnStatus("main"),
                "webRunning", web.isRunning(), "webUrl", webUrl(), "webUptime", duration(web.uptimeMillis()),
                "recentJoins", profiles.stream().sorted(Comparator.comparingLong(PlayerProfile::getFirstJoin).reversed()).limit(6).map(this::summary).toList(),
                "recentAccepts", profiles.stream().filter(PlayerProfile::isRulesAccepted)
                        .sorted(Comparator.comparingLong(PlayerProfile::getCompletedAt).reversed()).limit(6).map(this::summary).toList(),
                "recentAdminActions", logLines(null, 8), "recentProtectionChanges", logLines("protect", 8));
    }

    public List<Map<String, Object>> playerSummaries() {
        // Sorted by lowercased name, or by UUID text when no name is known.
        return data.profiles().values().stream().sorted(Comparator.comparing(profile -> safeName(profile).toLowerCase(Locale.ROOT)))
                .map(this::summary).toList();
    }

    public List<Map<String, Object>> onlinePlayerSummaries() {
        // Each entry gives name, UUID and world, sorted by name.
        return bridge.onlinePlayers().stream().map(player -> object("name", bridge.name(player),
                "uuid", String.valueOf(bridge.uuid(player)), "world", bridge.location(player).dimension()))
                .sorted(Comparator.comparing(entry -> String.valueOf(entry.get("name")))).toList();
    }

    /**
     * /api/players/<uuid>[/<action>]. The Bukkit 404 and 409 answers come back as 400 with the
     * same text, since the web server turns an IllegalArgumentException into a 400.
     */
    public Object handlePlayerApi(String rest, String method, Map<String, Object> body) throws Exception {
        // rest looks like "<uuid>" or "<uuid>/<action>"; the first part must parse as a UUID.
        String[] parts = rest.split("/");
        UUID uuid;
        try {
            uuid = UUID.fromString(parts[0]);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid UUID.");
        }
        Object online = online(uuid);
        // An online player gets a profile created if missing; an offline player must already have
        // one.
        PlayerProfile profile = online != null ? data.getOrCreate(uuid, bridge.name(online)) : data.profiles().get(uuid);
        if (profile == null) throw new IllegalArgumentException("Player profile not found.");
        // A lone UUID is a GET for details; anything after it is an action that must be a POST.
        if (parts.length == 1) {
            requireMethod(method, "GET");
            Map<String, Object> details = summary(profile);
            details.put("onlineStatus", online == null ? "Offline" : "Online");
            if (online != null) {
                MinecraftReflection.LocationSnapshot location = bridge.location(online);
                details.put("world", location.dimension());
                // Location values are rounded to two decimals through round.
                details.put("location", object("x", round(location.x()), "y", round(location.y()), "z", round(location.z()),
                        "yaw", round(location.yaw()), "pitch", round(location.pitch())));
            }
            return details;
        }
        requireMethod(method, "POST");
        String target = safeName(profile) + " (" + profile.getUuid() + ")";
        switch (parts[1]) {
            case "complete" -> {
                complete(profile);
                saveData();
                logAction("WEB", "web", "complete onboarding", target, "success");
                return reply("Player marked complete.");
            }
            case "reset" -> {
                reset(profile, true);
                saveData();
                logAction("WEB", "web", "reset onboarding", target, "success");
                return reply("Player onboarding reset.");
            }
            case "protect" -> {
                // Missing or non-numeric minutes become 5, and the result is kept within 1 to
                // 10080: 0 becomes 1 and 20000 becomes 10080.
                int minutes = clamp(body.get("minutes"), 5, 1, 10080);
                protect(profile, online, minutes);
                logAction("WEB", "web", "protect player", target, "success");
                return reply("Player protected for " + minutes + " minute(s).");
            }
            case "unprotect" -> {
                protection.unprotect(profile);
                saveData();
                if (online != null) message(online, "messages.protection-ended");
                logAction("WEB", "web", "unprotect player", target, "success");
                return reply("Protection removed.");
            }
            case "send-rules" -> {
                if (online == null) throw new IllegalArgumentException("Player must be online to open the rules GUI.");
                sendRules(online);
                logAction("WEB", "web", "send rules", target, "success");
                return reply("Rules GUI opened.");
            }
            case "give-kit" -> {
                if (online == null) throw new IllegalArgumentException("Player must be online to receive a starter kit.");
                // A kit already marked received is refused with a 400.
                if (profile.isStarterKitReceived()) throw new IllegalArgumentException("Starter kit has already been marked as received.");
                boolean gave = giveKit(online, profile);
                saveData();
                // The log records "no valid items" when nothing could be given, yet the call still
                // succeeds.
                logAction("WEB", "web", "give starter kit", target, gave ? "success" : "no valid items");
                return reply(gave ? "Starter kit given." : "No valid starter kit items were configured.");
            }
            case "teleport-tutorial", "teleport-main" -> {
                if (online == null) throw new IllegalArgumentException("Player must be online to teleport.");
                boolean tutorial = parts[1].equals("teleport-tutorial");
                boolean success = teleport(online, tutorial ? "tutorial" : "main");
                // The result is logged before a failure is thrown, so failed teleports are
                // recorded too.
                logAction("WEB", "web", tutorial ? "teleport tutorial" : "teleport main spawn", target, success ? "success" : "failed");
                if (!success) throw new IllegalArgumentException("Teleport failed. Check spawn configuration.");
                return reply("Player teleported.");
            }
            default -> throw new IllegalArgumentException("Unknown player action.");
        }
    }

    public Object spawns() {
        return object("tutorial", spawnStatus("tutorial"), "main", spawnStatus("main"), "onlinePlayers", onlinePlayerSummaries());
    }

    public Object handleSpawnApi(String rest, Map<String, Object> body) throws Exception {
        // rest looks like "tutorial/clear" or "main/set-from-player"; fewer than two parts is
        // refused.
        String[] parts = rest.split("/");
        if (parts.length < 2) throw new IllegalArgumentException("Unknown spawn action.");
        String spawn = parts[0];
        if (!spawn.equals("tutorial") && !spawn.equals("main")) throw new IllegalArgumentException("Unknown spawn.");
        if (parts[1].equals("clear")) {
            // null removes the whole spawns.<name> section, so spawn() then reports it missing.
            config.setConfig("spawns." + spawn, null);
            config.saveConfig();
            logAction("WEB", "web", "clear " + spawn + " spawn", "config.yml", "success");
            return reply("Spawn cleared.");
        }
        // Set and teleport both need an online player named in the body; clear does not.
        Object player = bridge.findPlayer(String.valueOf(body.getOrDefault("player", "")));
        if (player == null) throw new IllegalArgumentException("Online player not found.");
        if (parts[1].equals("set-from-player")) {
            setSpawn(spawn, player);
            logAction("WEB", "web", "set " + spawn + " spawn", bridge.name(player), "success");
            return reply("Spawn set from " + bridge.name(player) + ".");
        }
        if (parts[1].equals("teleport")) {
            // Teleports from here are not written to the admin log.
            if (!teleport(player, spawn)) throw new IllegalArgumentException("Teleport failed.");
            return reply("Player teleported.");
        }
        throw new IllegalArgumentException("Unknown spawn action.");
    }

    public Object protectionStatus() {
        long now = System.currentTimeMillis();
        return object("settings", object(
                        "enabled", config.configBoolean("protection.enabled", true),
                        "durationMinutes", config.configInt("protection.duration-minutes", 5),
                        "blockPvpDamageToProtectedPlayer", config.configBoolean("protection.block-pvp-damage-to-protected-player", true),
                        "blockMobDamageToProtectedPlayer", config.configBoolean("protection.block-mob-damage-to-protected-player", true),
                        "blockProtectedPlayerPvpAttacks", config.configBoolean("protection.block-protected-player-pvp-attacks", true),
                        "blockFallDamage", config.configBoolean("protection.block-fall-damage", true),
                        "blockFireDamage", config.configBoolean("protection.block-fire-damage", false),
                        "blockLavaDamage", config.configBoolean("protection.block-lava-damage", false),
                        "reminderEnabled", config.configBoolean("protection.reminder-enabled", true),
                        "reminderIntervalSeconds", config.configInt("protection.reminder-interval-seconds", 30)),
                "protectedPlayers", data.profiles().values().stream().filter(profile -> profile.getProtectedUntil() > now).map(this::summary).toList(),
                "onlinePlayers", onlinePlayerSummaries());
    }

    public Object handleProtectionApi(String rest, Map<String, Object> body) throws Exception {
        switch (rest) {
            case "status" -> {
                return protectionStatus();
            }
            case "settings" -> {
                // config.yml is backed up before any protection setting changes; a failed backup
                // throws and nothing is written.
                CoreBackupUtil.backup(config.configFile(), config.dataFolder().resolve("backups"), "config");
                Map<String, String> booleans = Map.of("enabled", "enabled",
                        "blockPvpDamageToProtectedPlayer", "block-pvp-damage-to-protected-player",
                        "blockMobDamageToProtectedPlayer", "block-mob-damage-to-protected-player",
                        "blockProtectedPlayerPvpAttacks", "block-protected-player-pvp-attacks",
                        "blockFallDamage", "block-fall-damage", "blockFireDamage", "block-fire-damage",
                        "blockLavaDamage", "block-lava-damage", "reminderEnabled", "reminder-enabled");
                // Only fields sent as JSON booleans are written; any other boolean keeps its
                // current value.
                booleans.forEach((field, key) -> {
                    if (body.get(field) instanceof Boolean value) config.setConfig("protection." + key, value);
                });
                // Unlike the booleans, both numbers are always written: missing values reset to 5
                // and 30, and a 2-second interval becomes 5.
                config.setConfig("protection.duration-minutes", clamp(body.get("durationMinutes"), 5, 1, 10080));
                config.setConfig("protection.reminder-interval-seconds", clamp(body.get("reminderIntervalSeconds"), 30, 5, 86400));
                config.saveConfig();
                // The reminder timer restarts so the new interval applies at once.
                startTasks();
                logAction("WEB", "web", "save protection settings", "config.yml", "success");
                return reply("Protection settings saved.");
            }
            case "protect" -> {
                Object player = bridge.findPlayer(String.valueOf(body.getOrDefault("player", "")));
                if (player == null) throw new IllegalArgumentException("Online player not found.");
                // The player is online, so profileOf gives an existing or new profile.
                protect(profileOf(player), player, clamp(body.get("minutes"), 5, 1, 10080));
                logAction("WEB", "web", "protect player", bridge.name(player), "success");
                return reply("Player protected.");
            }
            case "unprotect" -> {
                // Unprotect looks up offline profiles too, by name or UUID.
                PlayerProfile profile = resolve(String.valueOf(body.getOrDefault("player", "")));
                if (profile == null) throw new IllegalArgumentException("Player not found.");
                protection.unprotect(profile);
                saveData();
                logAction("WEB", "web", "unprotect player", safeName(profile) + " (" + profile.getUuid() + ")", "success");
                return reply("Protection removed.");
            }
            default -> throw new IllegalArgumentException("Unknown protection action.");
        }
    }

    public Map<String, Object> databaseStatus() {
        String health;
        try {
            health = data.healthCheck();
        } catch (SQLException exception) {
            // The error is folded into a health string with the "unavailable: " prefix that
            // databaseCommand strips again.
            health = "unavailable: " + exception.getMessage();
        }
        return object("storageType", config.configString("storage.type", "sqlite"), "activeBackend", data.backend(),
                "connected", connected, "schemaVersion", data.schemaVersion(), "location", data.location(),
                "totalPlayers", data.profiles().size(), "databasePlayers", databaseCount(true), "adminActions", databaseCount(false),
                "lastMigration", data.lastMigrationAt(), "lastMigrationText", timestamp(data.lastMigrationAt()),
                "yamlExists", Files.exists(config.dataFolder().resolve("players.yml")), "health", health);
    }

    public Object handleDatabaseApi(String action) throws Exception {
        switch (action) {
            case "backup" -> {
                // Backup errors are not wrapped here, unlike migrate and vacuum, whose failures
                // become IllegalArgumentException.
                String file = data.backupDatabase().getFileName().toString();
                logAction("WEB", "web", "database backup", file, "success");
                return reply("Database backup created: " + file);
            }
            case "migrate-yaml" -> {
                int migrated;
                try {
                    migrated = migrateYaml();
                } catch (Exception exception) {
                    throw new IllegalArgumentException("Database migration failed: " + exception.getMessage());
                }
                logAction("WEB", "web", "database migrate yaml", "players.yml", "success");
                return reply("Migrated " + migrated + " YAML profile(s) to the database.");
            }
            case "vacuum" -> {
                try {
                    // A backup is taken first; if it fails, no vacuum is run.
                    data.backupDatabase();
                    data.vacuum();
                } catch (Exception exception) {
                    throw new IllegalArgumentException("Database vacuum failed: " + exception.getMessage());
                }
                logAction("WEB", "web", "database vacuum", "firstgate.db", "success");
                return reply("SQLite database vacuum completed.");
            }
            default -> throw new IllegalArgumentException("Unknown database action.");
        }
    }

    public Object logs() {
        // Up to the 300 newest lines, newest first.
        return object("lines", logLines(null, 300));
    }

    public void clearLogs() throws IOException {
        if (!config.webBoolean("web.allow-log-clear", true)) throw new IllegalArgumentException("Log clearing is disabled.");
        // The file is emptied, then the clear itself is logged, so it is left holding that one
        // line.
        Files.writeString(logFile(), "", StandardCharsets.UTF_8);
        logAction("WEB", "web", "clear admin log", "admin-actions.log", "success");
    }

    public Object settings() {
        // The reply includes the current token and the default token.
        return object("web", object("enabled", config.webBoolean("web.enabled", true), "host", config.webString("web.host", "0.0.0.0"),
                        "port", config.webInt("web.port", 8087), "sessionTimeoutMinutes", config.webInt("web.session-timeout-minutes", 60),
                        "rateLimitEnabled", config.webBoolean("web.login-rate-limit.enabled", true),
                        "maxAttempts", config.webInt("web.login-rate-limit.max-attempts", 5),
                        "lockoutMinutes", config.webInt("web.login-rate-limit.lockout-minutes", 10),
                        "accent", config.webString("web.theme.accent", "#22c55e"), "title", config.webString("web.theme.title", "FirstGate Panel"),
                        "allowRawConfigEditor", config.webBoolean("web.allow-raw-config-editor", true),
                        "allowLogDownload", config.webBoolean("web.allow-log-download", true),
                        "allowLogClear", config.webBoolean("web.allow-log-clear", true),
                        "publicWarning", config.webBoolean("web.public-warning", true),
                        "token", config.webString("web.token", ""), "defaultToken", ModConfig.DEFAULT_WEB_TOKEN),
                "onboarding", object("enabled", config.configBoolean("onboarding.enabled", true),
                        "teleportToTutorial", config.configBoolean("onboarding.teleport-to-tutorial-on-first-join", true),
                        "requireRulesAcceptance", config.configBoolean("onboarding.require-rules-acceptance", true),
                        "giveStarterKit", config.configBoolean("onboarding.give-starter-kit-after-rules", true),
                        "teleportToMainSpawn", config.configBoolean("onboarding.teleport-to-main-spawn-after-accept", true),
                        "completeAfterRules", config.configBoolean("onboarding.complete-after-rules-accepted", true),
                        "resetOnNameChange", config.configBoolean("onboarding.reset-on-name-change", false)));
    }

    /**
     * Applies the web and onboarding groups that are present; returns whether the login token
     * changed, in which case every web session is dropped.
     */
    public boolean saveSettings(Map<String, Object> body) throws IOException {
        // A missing or non-object group counts as empty and its writes are skipped.
        Map<?, ?> webGroup = body.get("web") instanceof Map<?, ?> map ? map : Map.of();
        Map<?, ?> onboardingGroup = body.get("onboarding") instanceof Map<?, ?> map ? map : Map.of();
        Path backups = config.dataFolder().resolve("backups");
        // Both files are backed up on every save, even when a group is empty.
        CoreBackupUtil.backup(config.webFile(), backups, "web");
        CoreBackupUtil.backup(config.configFile(), backups, "config");
        boolean tokenChanged = false;
        if (!webGroup.isEmpty()) {
            // enabled keeps its current value when not sent as a boolean; the other booleans fall
            // back to fixed defaults.
            config.setWeb("web.enabled", bool(webGroup.get("enabled"), config.webBoolean("web.enabled", true)));
            config.setWeb("web.host", webGroup.get("host") == null ? "0.0.0.0" : String.valueOf(webGroup.get("host")));
            // Port is kept within 1 to 65535 and defaults to 8087.
            config.setWeb("web.port", clamp(webGroup.get("port"), 8087, 1, 65535));
            config.setWeb("web.session-timeout-minutes", clamp(webGroup.get("sessionTimeoutMinutes"), 60, 1, 10080));
            config.setWeb("web.login-rate-limit.enabled", bool(webGroup.get("rateLimitEnabled"), true));
            config.setWeb("web.login-rate-limit.max-attempts", clamp(webGroup.get("maxAttempts"), 5, 1, 100));
            config.setWeb("web.login-rate-limit.lockout-minutes", clamp(webGroup.get("lockoutMinutes"), 10, 1, 10080));
            config.setWeb("web.theme.accent", webGroup.get("accent") == null ? "#22c55e" : String.valueOf(webGroup.get("accent")));
            config.setWeb("web.theme.title", webGroup.get("title") == null ? "FirstGate Panel" : String.valueOf(webGroup.get("title")));
            config.setWeb("web.allow-raw-config-editor", bool(webGroup.get("allowRawConfigEditor"), true));
            config.setWeb("web.allow-log-download", bool(webGroup.get("allowLogDownload"), true));
            config.setWeb("web.allow-log-clear", bool(webGroup.get("allowLogClear"), true));
            config.setWeb("web.public-warning", bool(webGroup.get("publicWarning"), true));
            // The token is only touched when the key is present; it is trimmed first.
            if (webGroup.containsKey("token")) {
                String token = String.valueOf(webGroup.get("token") == null ? "" : webGroup.get("token")).trim();
                if (token.isBlank()) {
                    // Re-reading the files throws away the web values set above before refusing,
                    // so a blank token leaves all settings as they were.
                    config.reload();
                    throw new IllegalArgumentException("Web login token cannot be blank.");
                }
                // Sending the current token again changes neither its timestamp nor the sessions.
                if (!token.equals(config.webString("web.token", ""))) {
                    config.setWeb("web.token", token);
                    config.setWeb("web.token-generated-at", System.currentTimeMillis());
                    tokenChanged = true;
                }
            }
            // web.yml is written only after the token check passed.
            config.saveWeb();
        }
        if (!onboardingGroup.isEmpty()) {
            config.setConfig("onboarding.enabled", bool(onboardingGroup.get("enabled"), true));
            config.setConfig("onboarding.teleport-to-tutorial-on-first-join", bool(onboardingGroup.get("teleportToTutorial"), true));
            config.setConfig("onboarding.require-rules-acceptance", bool(onboardingGroup.get("requireRulesAcceptance"), true));
            config.setConfig("onboarding.give-starter-kit-after-rules", bool(onboardingGroup.get("giveStarterKit"), true));
            config.setConfig("onboarding.teleport-to-main-spawn-after-accept", bool(onboardingGroup.get("teleportToMainSpawn"), true));
            config.setConfig("onboarding.complete-after-rules-accepted", bool(onboardingGroup.get("completeAfterRules"), true));
            config.setConfig("onboarding.reset-on-name-change", bool(onboardingGroup.get("resetOnNameChange"), false));
            config.saveConfig();
        }
        // Sessions are dropped only after both files are saved, so the caller learns through the
        // return value to drop its own session.
        if (tokenChanged) web.invalidateAllSessions();
        logAction("WEB", "web", "save settings", "web.yml/config.yml", "success");
        return tokenChanged;
    }

    private void saveData() {
        // Nothing to save when initialize never built the store.
        if (data == null) return;
        try {
            // saveAll writes every profile in memory, not only the changed one.
            data.saveAll();
        } catch (SQLException exception) {
            warn("Could not save player data: " + exception.getMessage());
        }
    }

    /**
     * One line in logs/admin-actions.log, in the format the bootstrap and the Bukkit plugin write,
     * and one row in the database.
     */
    private void audit(Object source, String action, String target) {
        Object player = bridge.playerFromSource(source);
        // Commands from a non-player source are logged with the actor CONSOLE.
        logAction("COMMAND", player == null ? "CONSOLE" : bridge.name(player), action, target, "success");
    }

    public void logAction(String source, String actor, String action, String target, String result) {
        // A line reads like "[time] [WEB] [web] save settings web.yml/config.yml success".
        String line = "[" + LOG_TIME.format(LocalDateTime.now()) + "] [" + source + "] [" + actor + "] " + action + " " + target + " " + result;
        try {
            // CREATE and APPEND add to the file, creating it if absent.
            Files.writeString(logFile(), line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            warn("Could not write admin action log: " + exception.getMessage());
        }
        // The database row is written even when the file write failed.
        data.logAction(source, actor, action, target, result);
    }

    private Path logFile() {
        return config.dataFolder().resolve("logs").resolve("admin-actions.log");
    }

    /**
     * Newest first, at most limit lines, optionally only those containing filter (any case).
     */
    private List<String> logLines(String filter, int limit) {
        List<String> output = new ArrayList<>();
        try {
            List<String> lines = Files.exists(logFile()) ? Files.readAllLines(logFile(), StandardCharsets.UTF_8) : List.of();
            // Walks from the last line backwards and stops once limit lines are kept.
            for (int index = lines.size() - 1; index >= 0 && output.size() < limit; index--) {
                // Each line is lowercased before the check, so the filter must be given in
                // lowercase to match.
                if (filter == null || lines.get(index).toLowerCase(Locale.ROOT).contains(filter)) output.add(lines.get(index));
            }
        } catch (IOException exception) {
            warn("Could not read admin action log: " + exception.getMessage());
        }
        return output;
    }

    private int databaseCount(boolean profiles) {
        // -1 marks a count that could not be taken, which callers hide or show as such.
        if (!connected) return -1;
        try {
            return profiles ? data.countProfiles() : data.countAdminActions();
        } catch (SQLException exception) {
            warn("Could not count database rows: " + exception.getMessage());
            return -1;
        }
    }

    private Map<String, Object> summary(PlayerProfile profile) {
        long remaining = protection.state(profile).remainingMillis();
        // uuidShort is the first 8 characters of the UUID text.
        return object("name", safeName(profile), "uuid", profile.getUuid().toString(), "uuidShort", profile.getUuid().toString().substring(0, 8),
                "completed", profile.isCompleted(), "rulesAccepted", profile.isRulesAccepted(), "starterKitReceived", profile.isStarterKitReceived(),
                "protected", remaining > 0L, "protectionRemaining", duration(remaining), "protectedUntil", profile.getProtectedUntil(),
                "firstJoin", profile.getFirstJoin(), "firstJoinText", timestamp(profile.getFirstJoin()),
                "lastSeen", profile.getLastSeen(), "lastSeenText", timestamp(profile.getLastSeen()), "firstPlatform", profile.getFirstPlatformSeen(),
                "completedAt", profile.getCompletedAt(), "completedAtText", timestamp(profile.getCompletedAt()),
                "online", online(profile.getUuid()) != null);
    }

    private Map<String, Object> spawnStatus(String key) {
        FGLocation location = spawn(key);
        if (location == null) return object("set", false, "valid", false, "status", "missing");
        // A spawn counts as valid only when its world name is not blank.
        boolean valid = !location.world().isBlank();
        return object("set", true, "valid", valid, "status", valid ? "valid" : "world missing", "world", location.world(),
                "x", location.x(), "y", location.y(), "z", location.z(), "yaw", (double) location.yaw(), "pitch", (double) location.pitch());
    }

    private String serverVersion() {
        Object version = bridge.invokeAny(bridge.server(), List.of("getServerVersion"));
        // Without an answer from the server only the platform name is shown.
        return version == null ? platformName : platformName + " " + version;
    }

    private String label(FGFeature feature) {
        String[] words = feature.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder label = new StringBuilder();
        // Each word gets an upper-case first letter and words are joined by single spaces.
        for (String word : words) label.append(label.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return label.toString();
    }

    /**
     * An online player given by name or UUID gets a profile; otherwise a stored profile is
     * looked up by UUID or name.
     */
    private PlayerProfile resolve(String input) {
        // An online match is tried first, so a connected player always gets a profile.
        Object online = bridge.findPlayer(input);
        return online != null ? profileOf(online) : data.find(input);
    }

    private PlayerProfile profileOf(Object player) {
        UUID uuid = bridge.uuid(player);
        if (uuid == null) return null;
        PlayerProfile profile = data.profiles().get(uuid);
        // A stored profile is returned; otherwise one is created only for an online player, and an
        // unknown offline player gives null.
        return profile != null || online(uuid) == null ? profile : data.getOrCreate(uuid, bridge.name(player));
    }

    private Object online(UUID uuid) {
        // A linear scan over the online players; null when the player is offline.
        for (Object player : bridge.onlinePlayers()) {
            if (uuid.equals(bridge.uuid(player))) return player;
        }
        return null;
    }

    private String safeName(PlayerProfile profile) {
        String name = profile.getLastKnownName();
        // Falls back to the UUID text when no name has been recorded.
        return name == null || name.isBlank() ? profile.getUuid().toString() : name;
    }

    /**
     * Sends messages.<key> from config.yml, with placeholders given as name/value pairs; an empty
     * message sends nothing.
     */
    private void message(Object target, String key, String... placeholders) {
        String raw = config.configString(key, "");
        // A blank or missing message key sends nothing, so a message can be turned off by emptying
        // it in config.yml.
        if (!raw.isBlank()) text(target, raw, placeholders);
    }

    /**
     * A text behind messages.prefix, like the Bukkit sendText(sender, text, true, placeholders).
     */
    private void text(Object target, String raw, String... placeholders) {
        // The prefix is joined to the text before formatting, so tags in the prefix are converted
        // too.
        bridge.send(target, format(config.configString("messages.prefix", "") + raw, placeholders));
    }

    /**
     * As the Bukkit MessageUtil: <name> placeholders are filled, colour tags become legacy section
     * codes (a closing tag a reset), and other tags are left for the bridge to strip.
     */
    private static String format(String raw, String... placeholders) {
        Map<String, String> values = new LinkedHashMap<>();
        // Arguments are read as name/value pairs; an odd trailing argument is ignored.
        for (int index = 0; index + 1 < placeholders.length; index += 2) values.put(placeholders[index], placeholders[index + 1]);
        Matcher matcher = TAG.matcher(raw);
        StringBuilder output = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(2);
            String replacement = matcher.group();
            // Placeholders fill only opening tags; a colour tag's closing form gives a reset:
            // "<green>Hi <player></green>" with player Ann gives "§aHi Ann§r".
            if (matcher.group(1).isEmpty() && values.containsKey(name)) {
                replacement = values.get(name);
            } else if (COLOURS.containsKey(name)) {
                replacement = "\u00a7" + (matcher.group(1).isEmpty() ? COLOURS.get(name) : "r");
            }
            // quoteReplacement keeps a $ or backslash in a value literal; unknown tags are put
            // back unchanged.
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * Whole seconds as "1h 2m 3s", leaving out zero parts; 0 or less gives "0s".
     */
    private static String duration(long millis) {
        // Works in whole seconds: 3723000 ms is 3723 s and gives "1h 2m 3s"; 3600000 gives "1h"
        // because zero minutes and seconds are left out; trim drops the trailing space.
        long seconds = Math.max(0L, millis / 1000L);
        StringBuilder text = new StringBuilder();
        if (seconds >= 3600L) text.append(seconds / 3600L).append("h ");
        if (seconds % 3600L >= 60L) text.append(seconds % 3600L / 60L).append("m ");
        if (seconds % 60L > 0L || text.length() == 0) text.append(seconds % 60L).append('s');
        return text.toString().trim();
    }

    private static String timestamp(long millis) {
        // Zero or negative means never set; other values use the server's time zone.
        return millis <= 0L ? "Never" : LOG_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    private static double number(Object value) {
        // Strings are parsed as doubles; null or text that is not a number gives 0.
        if (value instanceof Number number) return number.doubleValue();
        try {
            return value == null ? 0.0D : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return 0.0D;
        }
    }

    private static int clamp(Object value, int fallback, int min, int max) {
        int parsed = fallback;
        // A Number is truncated, so 7.9 becomes 7; a string such as "7.5" fails to parse and keeps
        // the fallback; the result is then kept within min and max.
        if (value instanceof Number number) {
            parsed = number.intValue();
        } else if (value != null) {
            try {
                parsed = Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException ignored) {
            }
        }
        return Math.max(min, Math.min(max, parsed));
    }

    private static boolean bool(Object value, boolean fallback) {
        // Only a real Boolean counts; a string "true" gives the fallback.
        return value instanceof Boolean bool ? bool : fallback;
    }

    private static double round(double value) {
        // Two decimals: 10.126 becomes 1012.6, rounds to 1013, and gives 10.13.
        return Math.round(value * 100.0D) / 100.0D;
    }

    private static void requireMethod(String method, String expected) {
        // Thrown as IllegalArgumentException, which the web server answers as a 400.
        if (!expected.equals(method)) throw new IllegalArgumentException("Expected " + expected + " request.");
    }

    private static Map<String, Object> reply(String text) {
        return object("success", true, "message", text);
    }

    private static Map<String, Object> object(Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Reads name/value pairs with keys turned into strings; a LinkedHashMap keeps the JSON
        // fields in argument order, and an odd last value is dropped.
        for (int index = 0; index + 1 < values.length; index += 2) map.put(String.valueOf(values[index]), values[index + 1]);
        return map;
    }
}
