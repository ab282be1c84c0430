/*
 * Checks the web panel end to end: writes a web.yml with a fixed token on a free loopback port,
 * starts a BukkitStandIn server, and talks to it with java.net.http. The flow loads the login page
 * and script, signs in with the token, keeps the session cookie and CSRF token from that reply,
 * and uses them for later calls. It then checks that a POST carrying the CSRF header succeeds,
 * that the raw config comes back empty when the raw editor is disabled, and that a settings save
 * with a blank token is refused without changing the title.
 */
package com.zallara.firstgate.bukkit.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bukkit.BukkitStandIn;

class WebPanelTest {

    @TempDir
    Path dir;

    @Test
    void servesPagesSignsInAndAnswersApiWithCsrfHeader() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed so the panel can bind the
        // same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path data = Files.createDirectories(dir.resolve("plugins/FirstGate"));
        // allow-raw-config-editor false is what later makes /api/config return an empty "raw"
        // string; no web.enabled key is written, so the panel starts on its default.
        Files.writeString(data.resolve("web.yml"), "web:\n  host: \"127.0.0.1\"\n  port: " + port + "\n  token: \"panel-test-token\"\n  allow-raw-config-editor: false\n");
        // This test manages the server itself and stops it in the finally block below.
        BukkitStandIn server = BukkitStandIn.start(dir, getClass().getClassLoader());
        try {
            String base = "http://127.0.0.1:" + port;
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(base + "/login")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, login.statusCode());
            assertTrue(login.body().contains("<title>FirstGate Panel</title>") && login.body().contains("id=\"login-form\""), login.body());
            HttpResponse<String> script = client.send(HttpRequest.newBuilder(URI.create(base + "/assets/app.js")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, script.statusCode());

            // The token from web.yml is sent as JSON; a 200 reply carries both the session cookie
            // and the CSRF token.
            HttpResponse<String> signIn = client.send(HttpRequest.newBuilder(URI.create(base + "/api/auth/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"token\":\"panel-test-token\"}")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, signIn.statusCode(), signIn.body());
            // Keeps only the name=value part of the first Set-Cookie header, dropping attributes
            // after the first semicolon, so it can be sent back as a Cookie header.
            String cookie = signIn.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            // Pulls the csrfToken string value out of the JSON reply with a regex; if nothing
            // matches, replaceAll returns the whole body, and the later CSRF call would fail.
            String csrf = signIn.body().replaceAll("(?s).*\"csrfToken\"\\s*:\\s*\"([^\"]+)\".*", "$1");

            HttpResponse<String> app = client.send(HttpRequest.newBuilder(URI.create(base + "/")).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, app.statusCode());
            // The accent style and the dashboard element only appear on the signed-in app page,
            // not the login form, so this proves the cookie was accepted.
            assertTrue(app.body().contains("style=\"--accent: #22c55e\"") && app.body().contains("id=\"dashboard\""), app.body());

            // A state-changing call sends the cookie and the X-CSRF-Token header together.
            HttpResponse<String> save = client.send(HttpRequest.newBuilder(URI.create(base + "/api/plugin/save-data")).header("Cookie", cookie)
                .header("X-CSRF-Token", csrf).POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, save.statusCode(), save.body());
            assertTrue(save.body().contains("Player data saved."), save.body());

            String config = client.send(HttpRequest.newBuilder(URI.create(base + "/api/config")).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofString()).body();
            // (?s) lets .* span line breaks; the pattern requires "raw" to map to an empty string.
            assertTrue(config.matches("(?s).*\"raw\"\\s*:\\s*\"\".*"), config);
            HttpResponse<String> blank = client.send(HttpRequest.newBuilder(URI.create(base + "/api/settings")).header("Cookie", cookie).header("X-CSRF-Token", csrf)
                .POST(HttpRequest.BodyPublishers.ofString("{\"web\":{\"title\":\"Changed\",\"token\":\" \"}}")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(400, blank.statusCode(), blank.body());
            // Reading the settings back shows the title is still the default and "Changed" was not
            // kept.
            String settings = client.send(HttpRequest.newBuilder(URI.create(base + "/api/settings")).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(settings.contains("FirstGate Panel") && !settings.contains("Changed"), settings);
        } finally {
            // Runs even when an assertion fails, so the panel's port and server thread are
            // released.
            server.stop();
        }
    }
}
