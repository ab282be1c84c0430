/*
 * Runs the mysql storage path against a live MariaDB server. The connection settings come from
 * environment variables, with local defaults. The test first drops the plugin's tables, runs a
 * short job and restarts the server. It then checks the profile and admin-action counts both
 * through fg database and by querying the tables directly.
 */
package com.zallara.firstgate.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** storage.type mysql against the local MariaDB server named by FIRSTGATE_TEST_MYSQL_*. */
class MariaDbStorageTest extends StandInTest {
    private static final String HOST = env("HOST", "127.0.0.1");
    private static final String PORT = env("PORT", "3306");
    private static final String DATABASE = env("DATABASE", "firstgate_test");
    private static final String USER = env("USER", "firstgate");
    private static final String PASSWORD = env("PASSWORD", "firstgate-test");

    /**
     * A variable that is unset or blank falls back to the default, so an empty export does not
     * clear a setting.
     */
    private static String env(String name, String fallback) {
        String value = System.getenv("FIRSTGATE_TEST_MYSQL_" + name);
        return value == null || value.isBlank() ? fallback : value;
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
    }

    @Test
    void profilesAndAdminActionsLiveInMariaDb() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Dropping all three tables lets the first start report zero profiles, even when an
            // earlier run left rows behind.
            statement.execute("DROP TABLE IF EXISTS fg_players, fg_admin_actions, fg_schema_version");
        }
        has(start("storage:\n  type: mysql\n  mysql:\n    host: '" + HOST + "'\n    port: " + PORT + "\n    database: '" + DATABASE
            + "'\n    username: '" + USER + "'\n    password: '" + PASSWORD + "'\n"), "FirstGate player storage active: mysql (0 profile(s)).");
        run("join Bob", "as Bob rules accept", "fg protect Bob 7");
        has(run("fg database"), "- Active: mysql", "- Database active: true", "- Schema version: 2", "- Location: " + HOST + ":" + PORT + "/" + DATABASE,
            "- Profiles in database: 1", "- Admin actions in database: 1", "- Health: ok");
        has(run("fg database backup"), "Database backup failed: Only SQLite database file backups are supported by this command.");
        server.stop();

        // players.yml now holds a profile the database lacks, which only the migrate command brings in.
        Files.writeString(data().resolve("players.yml"), "players:\n  " + uuid("Carl") + ":\n    name: Carl\n    completed: true\n");
        // Only Bob is in the database at this point; Carl exists only in players.yml, so the count
        // is 1.
        has(boot(), "FirstGate player storage active: mysql (1 profile(s)).");
        // The 7-minute protect was written to the database before the stop, and some time has
        // passed, so it reads 6m on restart.
        has(run("fg status Bob"), "Completed: true", "Protection remaining: 6m");
        has(run("fg database migrate"), "Migrated 1 YAML profile(s) to database.");
        has(run("fg status Carl"), "Completed: true");
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT COUNT(*), SUM(completed) FROM fg_players")) {
            rows.next();
            // Bob and the migrated Carl are both completed, so the row count and the sum of
            // completed are both 2.
            assertEquals(2, rows.getInt(1));
            assertEquals(2, rows.getInt(2));
        }
        has(run("fg database"), "- Profiles in database: 2", "- Admin actions in database: 2");
    }
}
