/*
 * Runs the mod end to end under each loader and checks what players, the console, files and
 * storage show afterwards. Each test calls start, which writes web.yml and config.yml into a fresh
 * temporary directory and launches a loader through ModStandIn. The test then sends command lines
 * with server.run and inspects the returned text, the files under config/firstgate (via file) and
 * the SQLite database (via sql). The MariaDB test needs a database reachable through the
 * FIRSTGATE_TEST_MYSQL_* variables or their defaults, and the last test calls ModJson directly
 * without any loader.
 */
package com.zallara.firstgate.core.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.mod.ModStandIn;

/**
 * The mod's jobs as a server owner meets them, through the stand-in loaders.
 */
class ModJobsTest {
    /**
     * A new directory for every test serves as the server root; all mod files live under
     * config/firstgate inside it.
     */
    @TempDir
    Path dir;
    /**
     * The running loader, or null when none runs; the cleanup hook checks it before stopping.
     */
    ModStandIn server;
    /**
     * The free port chosen in start; it is written to web.yml and used to build every panel URL
     * and HTTP request.
     */
    int port;

    /**
     * Runs after every test, including failed ones, so a loader left running is shut down before
     * the next test starts.
     */
    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /**
     * Writes web.yml (local, free port, on or off) and config.yml (the bundled one with the given
     * text replacements, pairs of old and new), then starts the loader.
     */
    ModStandIn start(String loader, boolean web, String... replacements) throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at the end of this
        // block so the web panel can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path data = Files.createDirectories(dir.resolve("config/firstgate"));
        // The token is written empty with a zero generation time, and the first test expects a
        // 43-character token in the file after startup.
        Files.writeString(data.resolve("web.yml"), "web:\n  enabled: " + web + "\n  host: \"127.0.0.1\"\n  port: " + port
                + "\n  token: \"\"\n  token-generated-at: 0\n");
        String config;
        // Loads the bundled config.yml from the test classpath as the baseline that the
        // replacements edit.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Arguments are used in pairs (old, new), and String.replace changes every occurrence; a
        // trailing unpaired argument is skipped because of the index + 1 check. For example,
        // ("items: []", "items:\n - material: ...") fills the empty kit list.
        for (int index = 0; index + 1 < replacements.length; index += 2) config = config.replace(replacements[index], replacements[index + 1]);
        Files.writeString(data.resolve("config.yml"), config);
        // Both files are written before this call so the loader finds them when it starts.
        server = ModStandIn.start(loader, dir, getClass().getClassLoader());
        return server;
    }

    /**
     * Reads a file relative to config/firstgate, for example "logs/admin-actions.log" or
     * "web.yml".
     */
    String file(String name) throws Exception {
        return Files.readString(dir.resolve("config/firstgate").resolve(name));
    }

    /**
     * Opens a new SQLite connection for each query and returns the first column of the first row
     * as text, or null when the query finds no rows.
     */
    String sql(String query) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("config/firstgate/firstgate.db"));
             ResultSet result = connection.createStatement().executeQuery(query)) {
            return result.next() ? result.getString(1) : null;
        }
    }


    /**
     * Runs the same onboarding flow once each for Fabric, Forge and NeoForge.
     */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void startFirstJoinRulesAndStopUnderEachLoader(String loader) throws Exception {
        start(loader, false);
        // Maps the loader argument to the platform name used in logs and storage; the default
        // branch covers "neoforge".
        String platform = switch (loader) { case "fabric" -> "Fabric"; case "forge" -> "Forge"; default -> "NeoForge"; };
        assertTrue(file("logs/admin-actions.log").contains("] [SYSTEM] [" + platform + "] bootstrap config/firstgate success"));
        // (?s) lets .* cross line breaks; the token may be quoted and must be 43 characters from
        // A-Z, a-z, 0-9, '_' and '-'. The second argument is the failure message and shows the
        // whole file.
        assertTrue(file("web.yml").matches("(?s).*token: \"?[A-Za-z0-9_-]{43}.*"), file("web.yml"));
        assertTrue(Files.exists(dir.resolve("config/firstgate/firstgate.db")));

        String join = server.run("join Alex");
        assertTrue(join.contains("[Alex] chat: [FirstGate] Welcome to the server, Alex!"), join);
        assertTrue(join.contains("[Alex] chat: [FirstGate] You are protected for 5m."), join);
        server.run("join Bea");
        // Waiting is what makes the rules prompt appear for both Alex and Bea; the checks expect
        // only a clickable accept entry, without the "Click or type" text.
        String rules = server.run("wait 60");
        assertTrue(rules.contains("[Alex] chat: Server Rules") && rules.contains("[Alex] chat: 1. Be respectful."), rules);
        assertTrue(rules.contains("[Alex] click: [Accept Rules] -> /rules accept") && rules.contains("[Bea] click: [Accept Rules]"), rules);
        assertFalse(rules.contains("Click or type"), rules);

        String accept = server.run("as Alex rules accept");
        assertTrue(accept.contains("[Alex] chat: [FirstGate] Thank you for accepting the rules."), accept);
        // The bundled config has an empty item list, so accepting the rules completes onboarding
        // without any starter-kit message.
        assertTrue(accept.contains("[Alex] chat: [FirstGate] Onboarding complete. Have fun!") && !accept.contains("starter kit"), accept);
        server.run("quit Alex");
        String rejoin = server.run("join Alex");
        // Alex's profile already exists, so joining again shows neither the welcome nor the
        // protection message.
        assertFalse(rejoin.contains("[Alex] chat: [FirstGate] Welcome") || rejoin.contains("[Alex] chat: [FirstGate] You are protected"), rejoin);
        server.stop();
        // Cleared so the cleanup hook does not stop the loader a second time.
        server = null;
        // The SQL string concatenation joins completed (1) and starter_kit_received (0) into "10".
        assertEquals("10", sql("SELECT completed || starter_kit_received FROM fg_players WHERE name = 'Alex'"));
        assertEquals(platform, sql("SELECT first_platform FROM fg_players WHERE name = 'Bea'"));
    }

    @Test
    void helpShowsAdminCommandsOnlyToOperatorsAndPlayersAreRefusedThem() throws Exception {
        start("forge", false);
        server.run("join Alex");
        // The trailing "op" makes Bea an operator; Alex joins without it.
        server.run("join Bea op");
        String help = server.run("as Alex fg");
        assertTrue(help.contains("[Alex] chat: [FirstGate] FirstGate commands:") && help.contains("[Alex] chat: /rules accept"), help);
        assertFalse(help.contains("/firstgate reload"), help);
        // Each admin command from the non-operator Alex gets the game's unknown-command reply; the
        // next check confirms that the refused "complete" left Bea unchanged.
        for (String command : new String[] {"fg reload", "fg complete Bea", "firstgate web token", "fg database backup"}) {
            String refused = server.run("as Alex " + command);
            assertTrue(refused.contains("[Alex] chat: Unknown or incomplete command"), refused);
        }
        assertEquals("0", sql("SELECT completed FROM fg_players WHERE name = 'Bea'"));
        assertTrue(server.run("as Bea fg help").contains("[Bea] chat: /firstgate web token|reset-token"));
        assertTrue(server.run("as Bea fg reload").contains("[Bea] chat: [FirstGate] Configuration reloaded."));
        // A command line without "as <player>" runs from the console.
        assertTrue(server.run("fg version").contains("[console] [FirstGate] FirstGate v1.0.0 running on Forge"));
    }

    @Test
    void profileCommandsChangeSaveNotifyAndLog() throws Exception {
        start("neoforge", false);
        server.run("join Alex");
        String status = server.run("fg status Alex");
        assertTrue(status.contains("[console] Rules accepted: false") && status.contains("[console] Online: true")
                && status.contains("[console] Location: minecraft:overworld"), status);
        String protect = server.run("fg protect Alex 10");
        assertTrue(protect.contains("[console] [FirstGate] Alex is protected for 10 minute(s).")
                && protect.contains("[Alex] chat: [FirstGate] You are protected for 10m."), protect);
        // The lowercase "alex" still finds the profile named Alex.
        String unprotect = server.run("fg unprotect alex");
        assertTrue(unprotect.contains("Protection removed from Alex.") && unprotect.contains("[Alex] chat: [FirstGate] Your new-player protection has ended."), unprotect);
        assertTrue(server.run("fg complete Alex").contains("[Alex] chat: [FirstGate] Staff marked your onboarding complete."));
        assertEquals("1", sql("SELECT completed FROM fg_players WHERE name = 'Alex'"));
        assertTrue(server.run("fg reset Alex").contains("[console] [FirstGate] Onboarding of Alex was reset."));
        status = server.run("fg status Alex");
        // After a reset the profile shows Completed false, a reset count of 1 and active
        // protection.
        assertTrue(status.contains("Completed: false") && status.contains("Reset count: 1") && status.contains("Protected: true"), status);
        assertTrue(server.run("fg status Nobody").contains("[console] [FirstGate] Player not found."));
        String log = file("logs/admin-actions.log");
        assertTrue(log.contains("] [COMMAND] [CONSOLE] protect player Alex success") && log.contains("] [COMMAND] [CONSOLE] reset player Alex success"), log);
        // Four admin actions are stored: protect, unprotect, complete and reset; the status
        // lookups add no rows.
        assertEquals("4", sql("SELECT COUNT(*) FROM fg_admin_actions"));
    }

    @Test
    void spawnsRulesAndStarterKit() throws Exception {
        // The kit gets a valid DIAMOND_SWORD entry and an entry with a material that is not a real
        // item. FGItem.itemId turns "DIAMOND_SWORD" into "minecraft:diamond_sword", the id the
        // inventory check expects.
        start("fabric", false, "items: []", "items:\n    - material: DIAMOND_SWORD\n      amount: 1\n    - material: NOT_AN_ITEM\n");
        server.run("join Bea op");
        server.run("fg unprotect Bea");
        // settutorial stores the caller's current position, so Bea is moved there first; the
        // second move sets the point that setmainspawn stores.
        server.run("move Bea minecraft:overworld 10 70 5");
        assertTrue(server.run("as Bea fg settutorial").contains("[Bea] chat: [FirstGate] Tutorial spawn set to your location."));
        server.run("move Bea minecraft:overworld -20 64 30");
        assertTrue(server.run("as Bea firstgate setmainspawn").contains("Main spawn set to your location."));
        assertTrue(file("config.yml").contains("world: minecraft:overworld"));

        server.run("join Alex");
        // After the wait, Alex stands at the tutorial spawn (10, 70, 5), as the status check
        // confirms.
        server.run("wait 34");
        assertTrue(server.run("fg status Alex").contains("Location: minecraft:overworld 10.0, 70.0, 5.0"));
        assertTrue(server.run("as Alex fg rules").contains("[Alex] click: [Accept Rules] -> /rules accept"));
        // Accepting with the "fg accept" alias gives the kit and moves Alex to the main spawn
        // (-20, 64, 30).
        String accept = server.run("as Alex fg accept");
        assertTrue(accept.contains("[Alex] chat: [FirstGate] You received your starter kit."), accept);
        assertTrue(server.run("inv Alex").contains("Alex inventory: 1x minecraft:diamond_sword"));
        assertTrue(server.run("fg status Alex").contains("Location: minecraft:overworld -20.0, 64.0, 30.0"));
        // A second kit for the same player is refused, while Bea, who has no kit yet, receives
        // one.
        assertTrue(server.run("fg kit give Alex").contains("That player has already received a starter kit."));
        String kit = server.run("fg kit give Bea");
        assertTrue(kit.contains("[console] [FirstGate] Starter kit given to Bea.") && kit.contains("[Bea] chat: [FirstGate] You received your starter kit."), kit);
        String sent = server.run("fg sendrules Alex");
        assertTrue(sent.contains("Rules opened for Alex.") && sent.contains("[Alex] chat: 5. Have fun."), sent);
        // "rules" from the console is refused because it needs a player.
        assertTrue(server.run("rules").contains("[console] [FirstGate] Only players can use this command."));
    }

    @Test
    void databaseCommandsReportMigrateAndBackUp() throws Exception {
        start("forge", false);
        // A legacy players.yml with one profile keyed by UUID is written after startup; "fg
        // database migrate" reads it and copies the profile into SQLite.
        Files.writeString(dir.resolve("config/firstgate/players.yml"), "players:\n  0b1f8a0e-1111-4222-8333-944455556666:\n"
                + "    name: Oldtimer\n    first-join: 1000\n    completed: true\n");
        String status = server.run("fg database");
        assertTrue(status.contains("[console] - Active: sqlite") && status.contains("[console] - Database active: true")
                && status.contains("[console] - Health: ok"), status);
        assertTrue(server.run("fg database migrate").contains("Migrated 1 YAML profile(s) to database."));
        // The YAML value completed: true is stored as 1.
        assertEquals("1", sql("SELECT completed FROM fg_players WHERE name = 'Oldtimer'"));
        assertTrue(server.run("fg status Oldtimer").contains("Completed: true"));
        String backup = server.run("fg database backup");
        assertTrue(backup.contains("[console] [FirstGate] Database backup created: database-"), backup);
        // The backups folder must also contain a file starting with "players-", next to the
        // reported "database-" backup.
        try (var files = Files.list(dir.resolve("config/firstgate/backups"))) {
            assertTrue(files.anyMatch(path -> path.getFileName().toString().startsWith("players-")));
        }
    }

    @Test
    void webCommandsStartStopAndResetTheToken() throws Exception {
        // Starts with the web panel enabled on the chosen port.
        start("neoforge", true);
        String url = "http://127.0.0.1:" + port;
        String status = server.run("fg web");
        assertTrue(status.contains("[console] - Running: true") && status.contains("[console] - URL: " + url), status);
        // The greedy pattern matches the whole file and replaces it with the captured token alone.
        String token = file("web.yml").replaceAll("(?s).*token: \"?([A-Za-z0-9_-]{43}).*", "$1");
        assertTrue(server.run("fg web token").contains("Web token: " + token));
        assertTrue(server.run("fg web reset-token").contains("Web token reset. Existing web sessions were invalidated."));
        // After the reset, the old token is gone from web.yml.
        assertFalse(file("web.yml").contains(token));
        assertTrue(server.run("fg web stop").contains("FirstGate Web Panel stopped."));
        assertTrue(server.run("fg web status").contains("- Running: false"));
        // Binding the panel's own address and port keeps it busy, so "web start" must fail inside
        // this block; once the socket closes, the next start succeeds.
        try (ServerSocket taken = new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            assertTrue(server.run("fg web start").contains("FirstGate Web Panel could not start."));
        }
        assertTrue(server.run("fg web start").contains("FirstGate Web Panel started at " + url));
        assertTrue(server.run("fg web restart").contains("FirstGate Web Panel restarted at " + url));
        assertTrue(server.run("fg web url").contains("Web URL: " + url));
        assertTrue(file("logs/admin-actions.log").contains("] [COMMAND] [CONSOLE] web reset token web.yml success"));
    }

    /**
     * With the bundled config: fall and mob damage to protected Alex are cancelled and lava damage
     * is applied. Bea's hit on Alex is cancelled, and so is an arrow that protected Alex fires at
     * unprotected Bea. A mob hitting unprotected Bea is applied.
     */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void damageToProtectedPlayersIsCancelledAsConfigured(String loader) throws Exception {
        start(loader, false);
        server.run("join Alex");
        server.run("join Bea");
        server.run("fg unprotect Bea");
        assertTrue(server.run("damage Alex fall").contains("cancelled"));
        assertTrue(server.run("damage Alex lava").contains("applied"));
        assertTrue(server.run("damage Alex mob by mob").contains("cancelled"));
        assertTrue(server.run("damage Alex player by Bea").contains("cancelled"));
        assertTrue(server.run("damage Bea arrow by arrow from Alex").contains("cancelled"));
        assertTrue(server.run("damage Bea mob by mob").contains("applied"));
        server.run("fg unprotect Alex");
        assertTrue(server.run("damage Alex fall").contains("applied"));
    }

    @Test
    void mobAttacksFollowTheMobSettingNotThePvpOne() throws Exception {
        // Turning only the mob setting off lets mob damage reach a protected player, while the PvP
        // setting stays at its bundled value.
        start("fabric", false, "block-mob-damage-to-protected-player: true", "block-mob-damage-to-protected-player: false");
        server.run("join Alex");
        assertTrue(server.run("damage Alex mob by mob").contains("applied"));
    }

    @Test
    void remindersAndExpiryOfProtection() throws Exception {
        // Shortens the reminder interval from 30 to 5 so a reminder appears within the wait below.
        start("forge", false, "reminder-interval-seconds: 30", "reminder-interval-seconds: 5");
        server.run("join Bea");
        server.stop();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("config/firstgate/firstgate.db"))) {
            // With the loader stopped, every row (only Bea's here) gets a protection end three
            // seconds from now; the restarted loader reads that value.
            connection.createStatement().executeUpdate("UPDATE fg_players SET protected_until = " + (System.currentTimeMillis() + 3000L));
        }
        server = ModStandIn.start("forge", dir, getClass().getClassLoader());
        server.run("join Alex");
        // Bea already has a profile, so rejoining does not announce protection again.
        assertFalse(server.run("join Bea").contains("[Bea] chat: [FirstGate] You are protected"));
        String tick = server.run("wait 130");
        // Alex, who joined with 5 minutes of protection, gets an action-bar reminder showing 4m
        // left.
        assertTrue(tick.contains("[Alex] actionbar: You are protected for 4m"), tick);
        assertTrue(tick.contains("[Bea] chat: [FirstGate] Your new-player protection has ended."), tick);
        // When protection expires, protected_until is stored as 0.
        assertEquals("0", sql("SELECT protected_until FROM fg_players WHERE name = 'Bea'"));
    }

    @Test
    void webApiAnswersFromTheRuntime() throws Exception {
        start("fabric", true);
        server.run("join Alex");
        String token = file("web.yml").replaceAll("(?s).*token: \"?([A-Za-z0-9_-]{43}).*", "$1");
        HttpClient client = HttpClient.newHttpClient();
        // Logs in with the token from web.yml; the first Set-Cookie segment before ';' is the
        // name=value pair sent back as the Cookie header.
        HttpResponse<String> login = client.send(request("/api/auth/login", "{\"token\":\"" + token + "\"}", null, null), HttpResponse.BodyHandlers.ofString());
        String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // The CSRF token comes from the login reply's JSON body and is sent with every later
        // request.
        String csrf = login.body().replaceAll("(?s).*\"csrfToken\":\"([^\"]+)\".*", "$1");
        String status = client.send(request("/api/status", null, cookie, csrf), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(status.contains("\"platform\":\"Fabric\"") && status.contains("\"totalPlayers\":1") && status.contains("\"Chat Rules\""), status);
        // The greedy leading .* captures the last UUID in the body; with only Alex registered,
        // that is Alex's.
        String uuid = status.replaceAll("(?s).*\"uuid\":\"([0-9a-f-]{36})\".*", "$1");
        String protect = client.send(request("/api/players/" + uuid + "/protect", "{\"minutes\":7}", cookie, csrf), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(protect.contains("Player protected for 7 minute(s)."), protect);
        // "nobody" is not a UUID, so the API answers 400 with "Invalid UUID.".
        HttpResponse<String> bad = client.send(request("/api/players/nobody/complete", "{}", cookie, csrf), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, bad.statusCode());
        assertTrue(bad.body().contains("Invalid UUID."), bad.body());
        String logs = client.send(request("/api/logs", null, cookie, csrf), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(logs.contains("[WEB] [web] protect player Alex (" + uuid + ") success"), logs);
        // request sends GET when the body is null, and the clear-logs path answers a GET with 404.
        assertEquals(404, client.send(request("/api/logs/clear", null, cookie, csrf), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertTrue(file("logs/admin-actions.log").contains("[WEB] [web] protect player Alex"));
        // Posting only the title keeps the existing rule lines, which the config.yml check
        // confirms.
        String rules = client.send(request("/api/rules", "{\"guiTitle\":\"<green>House Rules\"}", cookie, csrf), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(rules.contains("Rules saved.") && file("config.yml").contains("House Rules") && file("config.yml").contains("1. Be respectful."), rules);
        // A blank token is refused with 400, and the settings read after it still show the old
        // title, so nothing from that request was saved.
        HttpResponse<String> blank = client.send(request("/api/settings", "{\"web\":{\"title\":\"Changed\",\"token\":\" \"}}", cookie, csrf), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, blank.statusCode());
        String settings = client.send(request("/api/settings", null, cookie, csrf), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(settings.contains("\"title\":\"FirstGate Panel\""), settings);
        // Keeps the same host and port so the panel stays reachable, turns the raw editor off and
        // disables onboarding.
        String saved = client.send(request("/api/settings", "{\"onboarding\":{\"enabled\":false},\"web\":{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"allowRawConfigEditor\":false}}", cookie, csrf), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(saved.contains("Settings saved."), saved);
        assertTrue(file("config.yml").matches("(?s).*onboarding:\\s+enabled: false.*"));
        String config = client.send(request("/api/config", null, cookie, csrf), HttpResponse.BodyHandlers.ofString()).body();
        // With the raw editor off, the config reply carries an empty raw text and rawAllowed
        // false.
        assertTrue(config.contains("\"raw\":\"\"") && config.contains("\"rawAllowed\":false"), config);
        String join = server.run("join Cleo");
        // With onboarding disabled, a new player gets no chat messages at all.
        assertFalse(join.contains("[Cleo] chat"), join);
    }

    /**
     * Sends the cookie and the CSRF header together only when a cookie is given, so login goes
     * without either; a null body makes a GET, any other body a POST.
     */
    HttpRequest request(String path, String body, String cookie, String csrf) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (cookie != null) builder.header("Cookie", cookie).header("X-CSRF-Token", csrf);
        return (body == null ? builder.GET() : builder.POST(HttpRequest.BodyPublishers.ofString(body))).build();
    }

    @Test
    void mariaDbStorageKeepsProfilesAcrossARestartAndRefusesFileBackups() throws Exception {
        // This local port is the MariaDB port and hides the field; the field still holds the web
        // port.
        String host = env("HOST", "127.0.0.1"), port = env("PORT", "3306"), database = env("DATABASE", "firstgate_test");
        String user = env("USER", "firstgate"), password = env("PASSWORD", "firstgate-test");
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + database, user, password)) {
            // Dropping the tables makes the run start from empty storage, which the counts of 1
            // below depend on.
            connection.createStatement().execute("DROP TABLE IF EXISTS fg_players, fg_admin_actions, fg_schema_version");
        }
        // Each pair switches a storage setting from the bundled SQLite defaults to MySQL and only
        // takes effect if the bundled text matches exactly.
        start("neoforge", false, "type: sqlite", "type: mysql", "host: localhost", "host: " + host, "port: 3306", "port: " + port,
                "database: firstgate", "database: " + database, "username: root", "username: " + user, "password: \"\"", "password: \"" + password + "\"");
        server.run("join Alex");
        server.run("fg protect Alex 3");
        server.stop();
        server = ModStandIn.start("neoforge", dir, getClass().getClassLoader());
        String status = server.run("fg status Alex");
        // After the restart, the profile is read back from MariaDB: still protected, and offline
        // because Alex has not rejoined.
        assertTrue(status.contains("Protected: true") && status.contains("Online: false"), status);
        String storage = server.run("fg database status");
        // One profile and one admin action, the protect command, are stored.
        assertTrue(storage.contains("- Active: mysql") && storage.contains("- Location: " + host + ":" + port + "/" + database)
                && storage.contains("- Profiles in database: 1") && storage.contains("- Admin actions in database: 1")
                && storage.contains("- Health: ok"), storage);
        // File backups are refused when storage is MySQL.
        assertTrue(server.run("fg database backup").contains("Database backup failed: Only SQLite file backups are supported from inside the mod."));
    }

    /**
     * Reads FIRSTGATE_TEST_MYSQL_<name>; unset or blank values fall back to the default.
     */
    static String env(String name, String fallback) {
        String value = System.getenv("FIRSTGATE_TEST_MYSQL_" + name);
        return value == null || value.isBlank() ? fallback : value;
    }

    @Test
    void jsonBodiesBecomePlainValuesAndBadBodiesAreRefused() {
        // Whole numbers parse as Long, decimals as Double, and JSON null stays null; Arrays.asList
        // is used because List.of rejects null elements.
        assertEquals(java.util.Map.of("a", java.util.Arrays.asList(1L, 2.5, true, null), "b", java.util.Map.of("c", "x")),
                ModJson.parseObject("{\"a\":[1,2.5,true,null],\"b\":{\"c\":\"x\"}}"));
        // An empty body parses as an empty object.
        assertEquals(java.util.Map.of(), ModJson.parseObject(""));
        // A top-level array and a truncated object both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ModJson.parseObject("[1]"));
        assertThrows(IllegalArgumentException.class, () -> ModJson.parseObject("{\"a\":"));
        // LinkedHashMap keeps insertion order, so the output can be compared as an exact string.
        java.util.Map<String, Object> reply = new java.util.LinkedHashMap<>();
        reply.put("n", Double.NaN);
        reply.put("path", Path.of("a/b"));
        reply.put("list", new Object[] {1, "<x>"});
        // NaN is written as null, the Path as its text, and the Object array as a JSON array;
        // "<x>" stays unescaped.
        assertEquals("{\"n\":null,\"path\":\"a/b\",\"list\":[1,\"<x>\"]}", ModJson.stringify(reply));
    }
}
