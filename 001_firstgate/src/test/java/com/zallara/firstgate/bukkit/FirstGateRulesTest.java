/*
 * Checks the permission, argument, settings and format rules behind the jobs tests. Every refusal
 * and usage reply is checked against the exact text printed to the player or the console.
 */
package com.zallara.firstgate.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallara.firstgate.bukkit.web.JsonUtil;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules and error paths the jobs rest on. */
class FirstGateRulesTest extends StandInTest {

    @Test
    void playersWithoutPermissionAreRefused() throws Exception {
        start("");
        run("join Bob");
        // Every staff subcommand in the list, both the short db and the full web forms, must give
        // Bob the same refusal.
        for (String command : List.of("reload", "settutorial", "status Bob", "reset Bob", "complete Bob", "protect Bob 5", "unprotect Bob",
                "sendrules Bob", "kit give Bob", "database", "db migrate", "web", "web start", "web token", "web url")) {
            has(run("as Bob fg " + command), "[Bob] chat: [FirstGate] You do not have permission to do that.");
        }
    }

    @Test
    void consoleIsRefusedPlayerOnlyCommands() throws Exception {
        start("");
        // Each of these needs a player location or a player to hold the GUI, so the console gets
        // the same refusal for all of them.
        for (String command : List.of("fg settutorial", "fg setmainspawn", "fg rules", "fg accept", "rules", "rules accept")) {
            has(run(command), "[console] [FirstGate] Only players can use this command.");
        }
    }

    @Test
    void missingOrWrongArgumentsGetUsageOrErrors() throws Exception {
        start("");
        // Each entry pairs a command with the reply it must give. fg protect rejects both abc and
        // 0 as minutes, and an unknown subcommand shows the help list.
        String[][] cases = {
            {"fg status", "Usage: /firstgate status <player>"}, {"fg reset", "Usage: /firstgate reset <player>"},
            {"fg complete", "Usage: /firstgate complete <player>"}, {"fg protect Bob", "Usage: /firstgate protect <player> <minutes>"},
            {"fg unprotect", "Usage: /firstgate unprotect <player>"}, {"fg sendrules", "Usage: /firstgate sendrules <player>"},
            {"fg kit take Bob", "Usage: /firstgate kit give <player>"}, {"fg database drop", "Usage: /firstgate database <status|migrate|backup>"},
            {"fg web open", "Usage: /firstgate web <start|stop|restart|status|token|reset-token|url>"},
            {"fg protect Bob abc", "Please enter a whole number greater than 0."}, {"fg protect Bob 0", "Please enter a whole number greater than 0."},
            {"fg status Nobody", "Player not found."}, {"fg sendrules Nobody", "Player not found."}, {"fg kit give Nobody", "Player not found."},
            {"fg nothing", "FirstGate commands:"}};
        for (String[] command : cases) {
            has(run(command[0]), "[console] [FirstGate] " + command[1]);
        }
    }

    @Test
    void oldStorageKeysMoveToTheNewLayout() throws Exception {
        Files.createDirectories(data());
        // A version-5 config keeps the sqlite file under storage.database. Starting must move it
        // to the new layout so that the old file name, old.db, is still used.
        Files.writeString(data().resolve("config.yml"), "config-version: 5\nstorage:\n  database:\n    sqlite:\n      file: old.db\n");
        start(null);
        has(run("fg database"), "- Location: " + data().resolve("old.db").toAbsolutePath());
    }

    @Test
    void blankMessagesAndSoundsAreOff() throws Exception {
        // Setting these four to empty strings switches each one off, while the protection line,
        // which is not blanked, still appears.
        start("messages:\n  first-join-title: ''\n  first-join-subtitle: ''\n  first-join-sound: ''\n  first-join-welcome: ''\n");
        String out = run("join Bob");
        lacks(out, "title:", "sound:", "Welcome to the server");
        has(out, "[Bob] chat: [FirstGate] You are protected for 5m.");
    }

    @Test
    void protectionSettingsAndBypass() throws Exception {
        // With bypass allowed, op Alex's hit on protected Bob lands but Carl's does not. hot_floor
        // counts as fire damage and is blocked. With PvP blocking off, protected Bob may hit Carl.
        start("protection:\n  allow-bypass-damage: true\n  block-fall-damage: false\n  block-fire-damage: true\n  block-protected-player-pvp-attacks: false\n");
        run("join Alex op", "join Bob", "join Carl", "fg unprotect Alex", "fg unprotect Carl");
        has(run("damage Bob fall"), "FALL): applied");
        has(run("damage Bob hot_floor"), "HOT_FLOOR): cancelled");
        has(run("damage Bob entity_attack by Alex"), "applied");
        has(run("damage Bob entity_attack by Carl"), "cancelled");
        has(run("damage Carl entity_attack by Bob"), "applied");
    }

    @Test
    void rejoinKeepsTheRunningProtection() throws Exception {
        start("");
        // The 30-minute protect set before quitting must survive the rejoin. No fresh 5-minute
        // protection is granted, but the rules GUI still opens because Bob has not accepted.
        run("join Bob", "fg protect Bob 30", "quit Bob");
        String out = run("join Bob", "wait 40", "fg status Bob");
        lacks(out, "You are protected for", "title:");
        has(out, "[Bob] inventory opened", "Protection remaining: 29m");
    }

    @Test
    void messagesFillPlaceholdersAndColoursAndKeepOtherTags() throws Exception {
        start("");
        // <b> and <minutes> are neither placeholders nor colours here, so they stay. The closing
        // </green> becomes a reset.
        assertEquals("\u00a7aHi Bob <b> <minutes> \u00a7r", plugin().getMessageUtil().format("<green>Hi <player> <b> <minutes> </green>", Map.of("player", "Bob")));
        assertEquals("<yellow>", plugin().getMessageUtil().format("<player>", Map.of("player", "<yellow>")));
    }

    @Test
    void jsonKeepsWholeNumbersAndRejectsBadInput() {
        // 7 must come back as Long and 7.5 as Double. Stringify keeps key order and the null, and
        // writes < without HTML escaping.
        Map<String, Object> parsed = JsonUtil.parseObject("{\"minutes\": 7, \"level\": 7.5, \"on\": true, \"items\": [{\"a\": null}]}");
        assertEquals(7L, parsed.get("minutes"));
        assertEquals(7.5, parsed.get("level"));
        assertEquals("{\"minutes\":7,\"level\":7.5,\"on\":true,\"items\":[{\"a\":null}]}", JsonUtil.stringify(parsed));
        assertEquals("{\"text\":[\"a \\\"b\\\" <c>\\n\",1]}", JsonUtil.stringify(Map.of("text", List.of("a \"b\" <c>\n", 1))));
        // Empty text, cut-off JSON, an array and a bare string must each end as
        // IllegalArgumentException, whether Gson returns null or throws.
        for (String bad : List.of("", "{\"a\":", "[1, 2]", "\"text\"")) {
            assertThrows(IllegalArgumentException.class, () -> JsonUtil.parseObject(bad), bad);
        }
    }
}
