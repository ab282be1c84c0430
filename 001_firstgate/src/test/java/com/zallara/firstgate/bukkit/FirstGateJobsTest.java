/*
 * Runs each player and staff job once, from start to finish. Each test starts the plugin with a
 * YAML snippet and drives joins, commands, clicks and damage as script lines. It then checks the
 * text lines those steps print, or the files left in the data folder. Players named Bob, Alex and
 * Carl are reused across the steps of a test. They keep their profiles, spawns and protection
 * state until the test ends.
 */
package com.zallara.firstgate.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** One short run per job, as a server owner and players would do it. */
class FirstGateJobsTest extends StandInTest {

    /**
     * Starting with no config snippet must write the default config at version 6 with sqlite
     * storage. It must also create a 43-character web token, the database and the admin log. After
     * the stop, players.yml must name Bob, and the restarted server must report one profile, still
     * completed.
     */
    @Test
    void enableCreatesFilesAndDisableSaves() throws Exception {
        has(start(null), "FirstGate player storage active: sqlite (0 profile(s)).", "web token was missing and a new login token has been generated",
            "WARNING: Tutorial teleport is enabled, but the tutorial spawn has not been set yet.",
            "WARNING: Starter kit is enabled, but no starter-kit items are configured.", "FirstGate v1.0.0 enabled successfully.");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile());
        assertEquals(6, config.getInt("config-version", 0));
        assertEquals("sqlite", config.getString("storage.type"));
        assertEquals(43, YamlConfiguration.loadConfiguration(data().resolve("web.yml").toFile()).getString("web.token").length());
        assertTrue(Files.exists(data().resolve("firstgate.db")) && Files.exists(data().resolve("logs/admin-actions.log")));
        run("join Bob", "as Bob rules accept");
        server.stop();
        assertTrue(Files.readString(data().resolve("players.yml")).contains("name: Bob"));
        has(boot(), "storage active: sqlite (1 profile(s))");
        has(run("fg status Bob"), "Completed: true");
    }

    /**
     * With only a tutorial spawn set, a first join is expected to bring the default 5-minute
     * protection, the title, welcome and sound, a teleport to the nether spawn and the 27-slot
     * rules GUI.
     */
    @Test
    void firstJoinGreetsProtectsTeleportsAndOpensRules() throws Exception {
        start("spawns:\n  tutorial: {world: world_nether, x: 5.0, y: 70.0, z: 5.0, yaw: 0.0, pitch: 0.0}\n");
        has(run("join Bob", "wait 40"), "[Bob] chat: [FirstGate] You are protected for 5m.",
            "[Bob] title: Welcome, Bob! | Read and accept the rules to begin.", "[Bob] chat: [FirstGate] Welcome to the server, Bob!",
            "[Bob] sound: entity.player.levelup", "[Bob] teleport: world_nether 5.0, 70.0, 5.0", "[Bob] inventory opened: Server Rules (27 slots)");
        has(run("fg status Bob"), "Protected: true");
    }

    /**
     * Bob has accepted and rejoins, so he is expected to get only the welcome-back line: no title,
     * no rules GUI and no teleport.
     */
    @Test
    void returningJoinSkipsOnboarding() throws Exception {
        start("messages:\n  returning-player-enabled: true\n");
        run("join Bob", "as Bob rules accept", "quit Bob");
        String out = run("join Bob", "wait 40");
        has(out, "[Bob] chat: [FirstGate] Welcome back, Bob!");
        lacks(out, "title:", "inventory opened", "teleport:");
    }

    /**
     * Slot 13 lies inside the 27-slot GUI and slot 40 beyond it. Both clicks and the drag must be
     * cancelled. Slot 26 closes the GUI without accepting, and slot 22 accepts, as the
     * rules-accepted lines for the two players show.
     */
    @Test
    void rulesGuiKeepsClicksInsideAndAcceptsOrCloses() throws Exception {
        start("");
        run("join Alex", "join Bob", "wait 40");
        has(run("as Bob rules"), "[Bob] inventory opened: Server Rules (27 slots)");
        has(run("click Bob 13"), "click by Bob on slot 13 of Server Rules: cancelled");
        has(run("click Bob 40"), "click by Bob on slot 40 of Server Rules: cancelled");
        has(run("drag Bob"), "drag by Bob in Server Rules: cancelled");
        has(run("click Bob 26"), "[Bob] inventory closed: Server Rules");
        has(run("as Alex fg rules", "click Alex 22"), "[Alex] inventory opened", "[Alex] chat: [FirstGate] Thank you for accepting the rules.",
            "[Alex] inventory closed: Server Rules");
        has(run("fg status Alex", "fg status Bob"), "Rules accepted: true", "Rules accepted: false");
    }

    /**
     * Accepting finishes onboarding in one step: thanks, title and a teleport to the main spawn,
     * which falls back to world 0.5, 64.0, 0.5. A second fg accept must be refused as already
     * done.
     */
    @Test
    void rulesAcceptAndFgAccept() throws Exception {
        start("");
        run("join Alex", "join Bob");
        has(run("as Alex rules accept"), "[Alex] chat: [FirstGate] Thank you for accepting the rules.",
            "[Alex] title: Rules accepted | Enjoy your stay, Alex!", "[Alex] teleport: world 0.5, 64.0, 0.5",
            "[Alex] chat: [FirstGate] Onboarding complete. Have fun!");
        has(run("as Bob fg accept"), "[Bob] chat: [FirstGate] Thank you for accepting the rules.");
        has(run("as Bob fg accept"), "[Bob] chat: [FirstGate] You have already accepted the rules.");
        has(run("fg status Bob"), "Completed: true");
    }

    /**
     * The sword checks a namespaced material, a coloured name and lore with the tags stripped, and
     * a named enchantment. Asking for 100 bread yields one stack of 64. A second kit for the same
     * player is refused.
     */
    @Test
    void starterKitOnAcceptAndByCommand() throws Exception {
        start("starter-kit:\n  items:\n    - {material: 'minecraft:stone_sword', name: '<aqua>Blade', lore: ['<gray>Old'], enchantments: {sharpness: 2}}\n"
            + "    - {material: bread, amount: 100}\n");
        run("join Alex", "join Bob");
        has(run("as Alex rules accept", "inv Alex"), "[Alex] chat: [FirstGate] You received your starter kit.",
            "Alex inventory: 1x STONE_SWORD \"Blade\" {sharpness=2} lore=[Old], 64x BREAD");
        has(run("fg kit give Bob", "inv Bob"), "[console] [FirstGate] Starter kit given to Bob.",
            "[Bob] chat: [FirstGate] You received your starter kit.", "Bob inventory: 1x STONE_SWORD");
        has(run("fg kit give Bob"), "That player has already received a starter kit.");
    }

    /**
     * Alex sets each spawn from wherever he stands. Bob's join then uses the tutorial spawn and
     * his accept uses the main spawn. The main spawn must also be written to config.yml.
     */
    @Test
    void setTutorialAndMainSpawn() throws Exception {
        start("");
        run("join Alex op", "move Alex world_nether 10 70 -5");
        has(run("as Alex fg settutorial"), "[Alex] chat: [FirstGate] Tutorial spawn set to your location.");
        run("move Alex world_the_end 1 2 3");
        has(run("as Alex fg setmainspawn"), "[Alex] chat: [FirstGate] Main spawn set to your location.");
        has(run("join Bob", "wait 40"), "[Bob] teleport: world_nether 10.0, 70.0, -5.0");
        has(run("as Bob rules accept"), "[Bob] teleport: world_the_end 1.0, 2.0, 3.0");
        assertEquals("world_the_end", YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile()).getString("spawns.main.world"));
    }

    /**
     * Fall damage is expected to follow the protection state: applied after unprotect, cancelled
     * under a 10-minute protect, and applied again once protection is removed.
     */
    @Test
    void protectAndUnprotect() throws Exception {
        start("");
        run("join Bob", "fg unprotect Bob");
        has(run("damage Bob fall"), "applied");
        has(run("fg protect Bob 10"), "[Bob] chat: [FirstGate] You are protected for 10m.", "[console] [FirstGate] Bob is protected for 10 minute(s).");
        has(run("damage Bob fall"), "cancelled");
        has(run("fg unprotect Bob"), "[console] [FirstGate] Protection removed from Bob.", "[Bob] chat: [FirstGate] Your new-player protection has ended.");
        has(run("damage Bob fall"), "applied");
    }

    /**
     * The lowercase name must still find Bob. Only seconds have passed since the 5-minute
     * protection began, so the remaining time is expected to read 4m 5Xs, one of 4m 50s to 4m 59s.
     */
    @Test
    void statusShowsTheProfile() throws Exception {
        start("");
        run("join Bob");
        has(run("fg status bob"), "[console] [FirstGate] Onboarding status of Bob:", "UUID: " + uuid("Bob"), "Completed: false",
            "Protected: true", "Protection remaining: 4m 5", "Completed at: Never", "Online: true", "Location: world 0.5, 64.0, 0.5");
    }

    /**
     * A reset must clear completion and the rules flag, bring protection back and count one reset.
     * complete must then set both flags again.
     */
    @Test
    void resetAndComplete() throws Exception {
        start("");
        run("join Bob", "as Bob rules accept", "fg unprotect Bob");
        has(run("fg reset Bob"), "[console] [FirstGate] Onboarding of Bob was reset.", "[Bob] chat: [FirstGate] Your onboarding was reset by staff.");
        has(run("fg status Bob"), "Completed: false", "Rules accepted: false", "Protected: true", "Reset count: 1");
        has(run("fg complete Bob"), "[console] [FirstGate] Onboarding of Bob was marked complete.", "[Bob] chat: [FirstGate] Staff marked your onboarding complete.");
        has(run("fg status Bob"), "Completed: true", "Rules accepted: true");
    }

    /**
     * Bob first closes his join-time GUI with slot 26, so the inventory opened line checked next
     * comes from the staff command.
     */
    @Test
    void sendRulesOpensTheGui() throws Exception {
        start("");
        run("join Alex op", "join Bob", "wait 40", "click Bob 26");
        has(run("as Alex fg sendrules Bob"), "[Bob] inventory opened: Server Rules", "[Alex] chat: [FirstGate] Rules opened for Bob.");
    }

    /**
     * The reload message is edited on disk before fg reload. The reply can only show the new text
     * if config.yml was read again. The console help lists staff commands, the help for Bob leaves
     * them out, and the reload is logged.
     */
    @Test
    void reloadVersionAndHelp() throws Exception {
        start("");
        run("join Bob");
        Files.writeString(data().resolve("config.yml"), Files.readString(data().resolve("config.yml")).replace("Configuration reloaded.", "Reloaded now."));
        has(run("fg reload"), "[console] [FirstGate] Reloaded now.");
        has(run("fg version"), "[console] [FirstGate] FirstGate v1.0.0 running on StandInBukkit 1.0 (stand-in) | Storage: sqlite | Web: stopped");
        has(run("fg help"), "[console] [FirstGate] FirstGate commands:", "/firstgate sendrules <player>", "/firstgate database status|migrate|backup");
        String help = run("as Bob fg");
        has(help, "[Bob] chat: /rules accept", "[Bob] chat: /firstgate version");
        lacks(help, "reload", "sendrules", "database");
        assertTrue(Files.readString(data().resolve("logs/admin-actions.log")).contains("[COMMAND] [CONSOLE] reload -"));
    }

    /**
     * With lava blocking switched on, fall, lava and every attack on protected Bob are cancelled,
     * while fire_tick still lands. Bob is also stopped from hitting Alex, who is unprotected. Mob
     * damage to Alex is applied.
     */
    @Test
    void protectionBlocksConfiguredDamage() throws Exception {
        start("protection:\n  block-lava-damage: true\n");
        run("join Alex", "join Bob", "fg unprotect Alex");
        String[][] cases = {
            {"damage Bob fall", "FALL): cancelled"}, {"damage Bob fire_tick", "FIRE_TICK): applied"}, {"damage Bob lava", "LAVA): cancelled"},
            {"damage Bob entity_attack by mob", "cancelled"}, {"damage Bob entity_attack by Alex", "cancelled"},
            {"damage Bob projectile by arrow from Alex", "cancelled"}, {"damage Alex entity_attack by Bob", "cancelled"},
            {"damage Alex entity_attack by mob", "applied"}};
        for (String[] damage : cases) {
            has(run(damage[0]), damage[1]);
        }
    }

    /**
     * The stored profile's protection ends 4000 ms after the write. Sleeping 4100 ms lets it lapse
     * between the action-bar reminder and the second wait. Because a profile already exists, the
     * join must show no title.
     */
    @Test
    void remindersAndExpiry() throws Exception {
        Files.createDirectories(data());
        Files.writeString(data().resolve("players.yml"), "players:\n  " + uuid("Bob") + ":\n    name: Bob\n    protected-until: "
            + (System.currentTimeMillis() + 4000) + "\n");
        start("");
        String out = run("join Bob", "wait 600");
        has(out, "[Bob] actionbar: You are protected for ");
        Thread.sleep(4100);
        out += run("wait 600", "damage Bob fall");
        has(out, "[Bob] chat: [FirstGate] Your new-player protection has ended.", "damage to Bob (FALL): applied");
        lacks(out, "title:");
    }

    /**
     * With sqlite, the status shows schema 2, the database file path and one profile. The backup
     * must leave a database-<digits and dashes>.db file in backups, and migrate reports one YAML
     * profile moved.
     */
    @Test
    void databaseCommandsWithSqlite() throws Exception {
        start("");
        run("join Bob");
        has(run("fg database"), "- Configured: sqlite", "- Active: sqlite", "- Database active: true", "- Schema version: 2",
            "- Location: " + data().resolve("firstgate.db").toAbsolutePath(), "- Profiles in database: 1", "- Health: ok");
        has(run("fg db backup"), "[console] [FirstGate] Database backup created: database-");
        try (var files = Files.list(data().resolve("backups"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().matches("database-[0-9-]+\\.db")));
        }
        has(run("fg storage migrate"), "[console] [FirstGate] Migrated 1 YAML profile(s) to database.");
    }

    /**
     * With yaml storage, the database is reported inactive and both backup and migrate fail. Bob
     * must still be saved to players.yml, and no database file may appear.
     */
    @Test
    void databaseCommandsWithYaml() throws Exception {
        start("storage:\n  type: yaml\n");
        run("join Bob");
        has(run("fg database"), "- Configured: yaml", "- Active: yaml", "- Database active: false", "- Health: unavailable (Database storage is not active.)");
        has(run("fg database backup"), "Database backup failed: Only SQLite database file backups are supported by this command.");
        has(run("fg database migrate"), "Database migration failed: ");
        assertTrue(Files.readString(data().resolve("players.yml")).contains("name: Bob"));
        assertTrue(Files.notExists(data().resolve("firstgate.db")));
    }

    /**
     * The web panel must answer GET /login with 200. stop, start and restart must each report
     * their state. reset-token must write a token to web.yml that differs from the one read
     * before.
     */
    @Test
    void webCommands() throws Exception {
        has(start("", true), "FirstGate Web Panel listening on 127.0.0.1:" + webPort + ".");
        String url = "http://127.0.0.1:" + webPort;
        has(run("fg web"), "- Running: true", "- URL: " + url);
        has(run("fg web url"), "[console] [FirstGate] Web URL: " + url);
        String token = plugin().getWebConfigManager().getToken();
        has(run("fg web token"), "Do not share this token publicly.", "Web token: " + token);
        assertEquals(200, ((HttpURLConnection) URI.create(url + "/login").toURL().openConnection()).getResponseCode());
        has(run("fg web stop", "fg web status"), "FirstGate Web Panel stopped.", "- Running: false");
        has(run("fg web start"), "FirstGate Web Panel started at " + url);
        has(run("fg web restart"), "FirstGate Web Panel restarted at " + url);
        has(run("fg web reset-token"), "Web token reset. Existing web sessions were invalidated.");
        assertNotEquals(token, YamlConfiguration.loadConfiguration(data().resolve("web.yml").toFile()).getString("web.token"));
    }

    /**
     * Bob without op is offered only player commands. Op Alex gets every command starting with s.
     * Names, the listed minute values and the accept argument are offered where they fit, and
     * nothing is offered after rules accept.
     */
    @Test
    void tabCompletion() throws Exception {
        start("");
        run("join Alex op", "join Bob");
        has(run("tab Bob fg "), "completions: help, rules, accept, version");
        has(run("tab Alex fg s"), "completions: settutorial, setmainspawn, status, sendrules");
        has(run("tab console fg web re"), "completions: restart, reset-token");
        has(run("tab console fg db "), "completions: status, migrate, backup");
        has(run("tab console fg protect B"), "completions: Bob");
        has(run("tab console fg protect Bob "), "completions: 5, 10, 30, 60");
        has(run("tab console fg kit give A"), "completions: Alex");
        has(run("tab Bob rules "), "completions: accept");
        has(run("tab Bob rules accept "), "completions: (none)");
    }

    /**
     * The main spawn names an unloaded world and no tutorial spawn is set. Both problems must be
     * logged and sent to op Alex but not to Bob. Bob's accept then falls back to the default world
     * spawn.
     */
    @Test
    void unsetSpawnsAreReportedToConsoleAndNotifyHolders() throws Exception {
        start("spawns:\n  main: {world: gone, x: 1.0, y: 2.0, z: 3.0, yaw: 0.0, pitch: 0.0}\n");
        String out = run("join Alex op", "join Bob", "wait 40");
        has(out, "[log] WARNING: Tutorial spawn is not set.", "[Alex] chat: [FirstGate] Tutorial spawn is not set.");
        lacks(out, "[Bob] chat: [FirstGate] Tutorial spawn is not set.");
        has(run("as Bob rules accept"), "[log] WARNING: Main spawn world is missing. Falling back to default world spawn.",
            "[Alex] chat: [FirstGate] Main spawn world is missing.", "[Bob] teleport: world 0.5, 64.0, 0.5");
    }
}
