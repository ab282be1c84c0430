/*
 * Serves a browser admin panel over the JDK's built-in HTTP server. It returns static assets and
 * two HTML pages from the classpath, plus a JSON API under /api/. Every request enters handle,
 * which dispatches assets, the login page and API calls. handleApi performs token login, resolves
 * the session from a cookie, enforces a CSRF header on non-GET calls, and hands the rest to
 * routeApi. routeApi parses the body once and runs routeApiResolved either through
 * runtime.callSync for game-state endpoints or directly on the web worker thread. Sessions live
 * only in an in-memory concurrent map, and start, stop and restart are synchronized around the
 * single server field.
 */
package com.zallara.firstgate.core.mod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallara.firstgate.webshared.WebAssets;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class ModWebServer {
    /**
     * One shared generator backs both session ids and CSRF tokens, and each token() call draws
     * fresh bytes from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private final ModRuntime runtime;
    /**
     * Maps session id to Session, and is concurrent because requests run on pool threads. Entries
     * leave it on logout, on invalidateAllSessions, and through expiry pruning that only happens
     * when a login succeeds. The map is not touched by stop, so sessions survive a restart.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Null means stopped, which both start and isRunning rely on.
     */
    private HttpServer server;
    /**
     * Holds epoch milliseconds of the last successful start, or 0 while stopped, so uptimeMillis
     * reports 0.
     */
    private long startedAt;

    public ModWebServer(ModRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Returns true immediately when already running instead of binding a second socket. Returns
     * false, after logging a warning, when binding fails.
     */
    public synchronized boolean start() {
        if (server != null) return true;
        String host = runtime.config().webString("web.host", "0.0.0.0");
        int port = runtime.config().webInt("web.port", 8087);
        try {
            // A backlog of 0 asks the JDK to use its default queue length.
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
            // A single root context receives every path, and all routing happens inside handle.
            server.createContext("/", this::handle);
            // The cached pool grows with concurrent requests. Its threads are daemons so they
            // never keep the JVM alive by themselves.
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "FirstGate-Web-" + runtime.platformName());
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            // Set only after server.start() returns, so a failed bind never records a start time.
            startedAt = System.currentTimeMillis();
            runtime.log("Web panel enabled.");
            runtime.log("Web panel listening on " + host + ":" + port + ".");
            runtime.log("Open the panel using " + runtime.publicWebUrl() + ".");
            runtime.log("A secure token is required to log in.");
            runtime.log("Use /fg web token to view your login token.");
            // Warns when the configured token still equals the built-in default constant.
            if (ModConfig.DEFAULT_WEB_TOKEN.equals(runtime.config().webString("web.token", ""))) {
                runtime.warn("Default FirstGate web login token is 123456. Change it in the web Settings page or run /fg web reset-token before public exposure.");
            }
            // The warning only fires for the wildcard address and can be turned off with
            // web.public-warning.
            if ("0.0.0.0".equals(host) && runtime.config().webBoolean("web.public-warning", true)) {
                runtime.warn("SECURITY WARNING: The web panel is bound to 0.0.0.0 and may be reachable from your network. Keep your token private and use a firewall/reverse proxy if exposed publicly.");
            }
            return true;
        } catch (IOException | IllegalArgumentException exception) {
            runtime.warn("Could not start web panel on " + host + ":" + port + ": " + exception.getMessage());
            server = null;
            return false;
        }
    }

    public synchronized void stop() {
        if (server != null) {
            // Waits at most one second for in-flight exchanges before closing the listener.
            server.stop(1);
            server = null;
        }
        startedAt = 0L;
    }

    /**
     * Synchronized as a whole so no other start or stop can run between the two steps. The session
     * map is untouched, so logged-in browsers stay logged in.
     */
    public synchronized boolean restart() {
        stop();
        return start();
    }

    public boolean isRunning() {
        return server != null;
    }

    /**
     * For example, a server started 5000 ms ago returns 5000.
     */
    public long uptimeMillis() {
        return startedAt <= 0L ? 0L : System.currentTimeMillis() - startedAt;
    }

    /**
     * Browsers still send their old cookies, but session() finds no entry for them and treats the
     * request as unauthenticated.
     */
    public void invalidateAllSessions() {
        sessions.clear();
    }

    /**
     * The checks run in a fixed order: assets, login page, API, and finally the index page. Any
     * exception escaping them becomes a 500 JSON error.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            // Maps the URL path onto a classpath resource, so /assets/app.css loads
            // web/assets/app.css as text/css. A missing resource still gets status 200 with an
            // empty body, because resource returns an empty string.
            if (path.startsWith("/assets/")) {
                sendText(exchange, 200, contentType(path), resource("web" + path));
                return;
            }
            // The login page is served without any session check.
            if ("/login".equals(path) && "GET".equals(method)) {
                sendText(exchange, 200, "text/html; charset=utf-8", renderHtml(resource(WebAssets.LOGIN)));
                return;
            }
            if (path.startsWith("/api/")) {
                handleApi(exchange, path, method);
                return;
            }
            // Every other path, including "/", gets the index page whether or not the caller is
            // logged in. Authentication is enforced only on /api/ routes.
            sendText(exchange, 200, "text/html; charset=utf-8", renderHtml(resource(WebAssets.INDEX)));
        } catch (Exception exception) {
            runtime.warn("Web request failed: " + exception.getMessage());
            sendJson(exchange, 500, Map.of("success", false, "error", "Internal web server error."));
        }
    }

    /**
     * Login is handled before any session lookup. /api/auth/me answers both logged-in and
     * anonymous callers. Everything after that needs a live session and, for non-GET methods, a
     * matching CSRF header.
     */
    private void handleApi(HttpExchange exchange, String path, String method) throws IOException {
        if ("/api/auth/login".equals(path) && "POST".equals(method)) {
            Map<String, Object> body = ModJson.parseObject(readBody(exchange));
            // The submitted value is turned into text with String.valueOf and compared exactly
            // with the configured token.
            if (!runtime.config().webString("web.token", "").equals(String.valueOf(body.getOrDefault("token", "")))) {
                sendJson(exchange, 401, Map.of("success", false, "error", "Invalid token."));
                return;
            }
            // Expired sessions are pruned only at this point, on a successful login.
            sessions.values().removeIf(expired -> expired.expiresAt() <= System.currentTimeMillis());
            // The id and CSRF token are drawn independently. Expiry is fixed at creation and never
            // extended by use; with the default 60 minutes it is now + 3,600,000 ms.
            Session session = new Session(token(), token(), System.currentTimeMillis() + timeoutMillis());
            sessions.put(session.id(), session);
            // The cookie is HttpOnly, so page scripts cannot read the session id. The CSRF token
            // is returned in the JSON body instead, for the page to echo back in X-CSRF-Token.
            exchange.getResponseHeaders().add("Set-Cookie", cookie(session.id(), false));
            runtime.data().logAction("WEB", "web", "login", remote(exchange), "success");
            sendJson(exchange, 200, Map.of("success", true, "message", "Logged in.", "csrfToken", session.csrf()));
            return;
        }
        // Null when the cookie is missing, the id is unknown, or the session has expired.
        Session session = session(exchange);
        if ("/api/auth/me".equals(path) && "GET".equals(method)) {
            // Always answers 200 so the page can ask for its auth state without error. Anonymous
            // callers get an empty CSRF token.
            sendJson(exchange, 200, Map.of("success", true, "authenticated", session != null,
                    "csrfToken", session == null ? "" : session.csrf(),
                    "title", runtime.config().webString("web.theme.title", "FirstGate Panel"),
                    "accent", runtime.config().webString("web.theme.accent", "#22c55e"),
                    "url", runtime.webUrl(),
                    "debug", runtime.config().configBoolean("settings.debug", false)));
            return;
        }
        if (session == null) {
            sendJson(exchange, 401, Map.of("success", false, "error", "Authentication required."));
            return;
        }
        // Only non-GET requests need the header, the comparison is an exact string match, and
        // security.csrf-protection can disable the check.
        if (!"GET".equals(method) && runtime.config().webBoolean("security.csrf-protection", true)) {
            String csrf = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
            if (csrf == null || !csrf.equals(session.csrf())) {
                sendJson(exchange, 403, Map.of("success", false, "error", "Invalid CSRF token."));
                return;
            }
        }
        // Placed after the CSRF check, so logout also needs the header while protection is on.
        // Sending an empty value with Max-Age=0 tells the browser to delete the cookie.
        if ("/api/auth/logout".equals(path) && "POST".equals(method)) {
            sessions.remove(session.id());
            exchange.getResponseHeaders().add("Set-Cookie", cookie("", true));
            sendJson(exchange, 200, Map.of("success", true, "message", "Logged out."));
            return;
        }
        try {
            // The body is read for every remaining route, GET included. A Response keeps its own
            // status; any other value is wrapped in a 200 success/data envelope.
            Object data = routeApi(path, method, readBody(exchange));
            if (data instanceof Response response) {
                sendJson(exchange, response.status(), response.body());
            } else {
                sendJson(exchange, 200, Map.of("success", true, "data", data));
            }
        } catch (IllegalArgumentException exception) {
            sendJson(exchange, 400, Map.of("success", false, "error", exception.getMessage()));
        } catch (Exception exception) {
            runtime.warn("API failed: " + exception.getMessage());
            sendJson(exchange, 500, Map.of("success", false, "error", "Request failed. Check the server console for details."));
        }
    }

    private Object routeApi(String path, String method, String bodyRaw) throws Exception {
        // A null or blank body becomes an empty immutable map, so routes can call containsKey and
        // getOrDefault without null checks.
        Map<String, Object> body = bodyRaw == null || bodyRaw.isBlank() ? Map.of() : ModJson.parseObject(bodyRaw);
        // Endpoints that touch game state are handled on the server thread
        if (requiresServerThread(path)) {
            // The value callSync returns becomes the route's result.
            return runtime.callSync(() -> routeApiResolved(path, method, body));
        }
        return routeApiResolved(path, method, body);
    }

    /**
     * The first matching condition wins, and anything unmatched ends at the 404 Response. Some
     * branches accept any method, so for example a non-GET request to /api/rules is treated as a
     * save.
     */
    private Object routeApiResolved(String path, String method, Map<String, Object> body) throws Exception {
        if ("/api/status".equals(path) && "GET".equals(method)) return runtime.status();
        if ("/api/players".equals(path) && "GET".equals(method)) {
            return Map.of("players", runtime.playerSummaries(), "onlinePlayers", runtime.onlinePlayerSummaries());
        }
        if (path.startsWith("/api/players/")) {
            return runtime.handlePlayerApi(path.substring("/api/players/".length()), method, body);
        }
        if ("/api/rules".equals(path)) {
            if ("GET".equals(method)) {
                // LinkedHashMap keeps the keys in insertion order for the JSON output.
                Map<String, Object> rulesResponse = new LinkedHashMap<>();
                rulesResponse.put("guiTitle", runtime.config().configString("rules.gui-title", "<green>Server Rules"));
                rulesResponse.put("acceptButtonName", runtime.config().configString("rules.accept-button-name", "<green>Accept Rules"));
                rulesResponse.put("closeButtonName", runtime.config().configString("rules.close-button-name", "<red>Close"));
                rulesResponse.put("rules", runtime.config().stringList("rules.rules"));
                rulesResponse.put("onlinePlayers", runtime.onlinePlayerSummaries());
                return rulesResponse;
            }
            // This is a partial update: only keys present in the body are written, and all changes
            // are saved once afterwards.
            if (body.containsKey("guiTitle")) runtime.config().setConfig("rules.gui-title", body.get("guiTitle"));
            if (body.containsKey("acceptButtonName")) runtime.config().setConfig("rules.accept-button-name", body.get("acceptButtonName"));
            if (body.containsKey("closeButtonName")) runtime.config().setConfig("rules.close-button-name", body.get("closeButtonName"));
            if (body.containsKey("rules")) runtime.config().setConfig("rules.rules", body.get("rules"));
            runtime.config().saveConfig();
            return message("Rules saved.");
        }
        if ("/api/starter-kit".equals(path)) {
            if ("GET".equals(method)) return Map.of("items", runtime.config().mapList("starter-kit.items"), "onlinePlayers", runtime.onlinePlayerSummaries());
            // Replaces the whole list; a body without items stores an empty list.
            runtime.config().setConfig("starter-kit.items", body.getOrDefault("items", List.of()));
            runtime.config().saveConfig();
            return message("Starter kit saved.");
        }
        if ("/api/spawns".equals(path) && "GET".equals(method)) return runtime.spawns();
        if (path.startsWith("/api/spawns/") && "POST".equals(method)) return runtime.handleSpawnApi(path.substring("/api/spawns/".length()), body);
        if (("/api/protection".equals(path) || "/api/protection/status".equals(path)) && "GET".equals(method)) return runtime.protectionStatus();
        if (path.startsWith("/api/protection/") && "POST".equals(method)) return runtime.handleProtectionApi(path.substring("/api/protection/".length()), body);
        if ("/api/config".equals(path)) {
            if ("GET".equals(method)) {
                // When raw editing is off, GET does not read the file and returns empty text with
                // rawAllowed false.
                boolean rawAllowed = runtime.config().webBoolean("web.allow-raw-config-editor", true);
                return Map.of("raw", rawAllowed ? Files.readString(runtime.config().configFile(), StandardCharsets.UTF_8) : "", "rawAllowed", rawAllowed);
            }
            if (!runtime.config().webBoolean("web.allow-raw-config-editor", true)) {
                return new Response(403, Map.of("success", false, "error", "Raw config editing is disabled."));
            }
            // Writes the submitted text as-is, then reloads so the new file takes effect.
            Files.writeString(runtime.config().configFile(), String.valueOf(body.getOrDefault("raw", "")), StandardCharsets.UTF_8);
            runtime.reload();
            return message("Config saved.");
        }
        // An unrecognized action under /api/config/ falls through the remaining checks and ends at
        // the 404.
        if (path.startsWith("/api/config/") && "POST".equals(method)) {
            String action = path.substring("/api/config/".length());
            if ("reload".equals(action)) {
                runtime.reload();
                return message("Config reloaded.");
            }
            if ("backup".equals(action)) return backupConfig();
            if ("restore-latest".equals(action)) return restoreLatestConfig();
        }
        // Matches any method, not only GET.
        if (path.equals("/api/database") || path.equals("/api/database/status")) return runtime.databaseStatus();
        if (path.startsWith("/api/database/") && "POST".equals(method)) return runtime.handleDatabaseApi(path.substring("/api/database/".length()));
        if ("/api/logs".equals(path) && "GET".equals(method)) return runtime.logs();
        if ("/api/logs/clear".equals(path) && "POST".equals(method)) {
            runtime.clearLogs();
            return message("Log cleared.");
        }
        if ("/api/settings".equals(path)) {
            if ("GET".equals(method)) return runtime.settings();
            // This map is not a Response, so handleApi nests it under "data" inside another
            // success envelope.
            boolean tokenChanged = runtime.saveSettings(body);
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("success", true);
            response.put("message", tokenChanged ? "Settings saved. Web token changed; please log in again." : "Settings saved.");
            response.put("tokenChanged", tokenChanged);
            return response;
        }
        if ("/api/plugin/reload".equals(path) && "POST".equals(method)) {
            runtime.reload();
            return message("FirstGate reloaded.");
        }
        if ("/api/plugin/save-data".equals(path) && "POST".equals(method)) {
            runtime.data().saveAll();
            return message("Player data saved.");
        }
        // All sessions are dropped, including the caller's, so the panel must log in again with
        // the new token.
        if ("/api/web/reset-token".equals(path) && "POST".equals(method)) {
            runtime.resetWebToken();
            invalidateAllSessions();
            return message("Web token reset.");
        }
        return new Response(404, Map.of("success", false, "error", "Unknown API endpoint."));
    }

    /**
     * Paths listed here run through runtime.callSync; config, database, logs, settings, plugin and
     * token routes run on the web thread. /api/protection/status is covered by the prefix check.
     */
    private boolean requiresServerThread(String path) {
        return "/api/status".equals(path)
                || "/api/players".equals(path)
                || path.startsWith("/api/players/")
                || "/api/rules".equals(path)
                || "/api/starter-kit".equals(path)
                || "/api/spawns".equals(path)
                || path.startsWith("/api/spawns/")
                || "/api/protection".equals(path)
                || path.startsWith("/api/protection/");
    }

    private Map<String, Object> message(String text) {
        return Map.of("success", true, "message", text);
    }

    /**
     * The timestamp has one-second resolution, so two backups within the same second share a name
     * and the later one replaces the earlier.
     */
    private Map<String, Object> backupConfig() throws IOException {
        Path backupDir = runtime.config().dataFolder().resolve("backups");
        Files.createDirectories(backupDir);
        String stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").format(LocalDateTime.now());
        Path target = backupDir.resolve("config-" + stamp + ".yml");
        Files.copy(runtime.config().configFile(), target, StandardCopyOption.REPLACE_EXISTING);
        return message("Config backup created: " + target.getFileName());
    }

    /**
     * Picks the newest backup by file modification time, not by name.
     */
    private Map<String, Object> restoreLatestConfig() throws Exception {
        Path backupDir = runtime.config().dataFolder().resolve("backups");
        if (Files.notExists(backupDir)) throw new IllegalArgumentException("No config backups exist yet.");
        Path latest;
        try (Stream<Path> files = Files.list(backupDir)) {
            latest = files.filter(file -> file.getFileName().toString().startsWith("config-") && file.getFileName().toString().endsWith(".yml"))
                    .max(Comparator.comparingLong(file -> file.toFile().lastModified()))
                    .orElseThrow(() -> new IllegalArgumentException("No config backups exist yet."));
        }
        // Keep a copy of the current config before overwriting it
        backupConfig();
        // The pre-restore backup was just written, so it normally becomes the newest file, and a
        // second restore brings back the config that existed before this one.
        Files.copy(latest, runtime.config().configFile(), StandardCopyOption.REPLACE_EXISTING);
        runtime.reload();
        return message("Restored config backup: " + latest.getFileName());
    }

    /**
     * The cookie name is read from config on every request, so renaming it makes existing cookies
     * unrecognized.
     */
    private Session session(HttpExchange exchange) {
        String cookieName = runtime.config().webString("security.cookie-name", "FIRSTGATE_SESSION");
        String value = parseCookie(exchange, cookieName);
        if (value == null) return null;
        Session session = sessions.get(value);
        return session == null || session.expiresAt() <= System.currentTimeMillis() ? null : session;
    }

    /**
     * For example, the header "a=1; FIRSTGATE_SESSION=abc" yields "abc". The first matching pair
     * wins, and pairs without a name before '=' are skipped.
     */
    private String parseCookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null || header.isBlank()) return null;
        for (String pair : header.split(";")) {
            String trimmed = pair.trim();
            int eq = trimmed.indexOf('=');
            if (eq > 0 && name.equals(trimmed.substring(0, eq).trim())) return trimmed.substring(eq + 1).trim();
        }
        return null;
    }

    /**
     * Max-Age=0 is added only to delete the cookie on logout.
     */
    private String cookie(String value, boolean expired) {
        String name = runtime.config().webString("security.cookie-name", "FIRSTGATE_SESSION");
        return name + "=" + value + "; Path=/; HttpOnly; SameSite=Strict" + (expired ? "; Max-Age=0" : "");
    }

    private long timeoutMillis() {
        // Clamped to at least one minute, so 0 or negative values give 60,000 ms while 60 gives
        // 3,600,000. Multiplying by a long keeps large minute values from overflowing int.
        return Math.max(1, runtime.config().webInt("web.session-timeout-minutes", 60)) * 60000L;
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        sendText(exchange, status, "application/json; charset=utf-8", ModJson.stringify(body));
    }

    /**
     * The length is declared up front and the exchange is closed afterwards, so each exchange can
     * be answered only once.
     */
    private void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        // The length counts UTF-8 bytes rather than chars, so "é" counts as 2.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Loaded through the class loader; a missing resource returns an empty string rather than
     * throwing.
     */
    private String resource(String path) throws IOException {
        try (InputStream stream = ModWebServer.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) return "";
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Fills the ${title} and ${accent} placeholders with escaped config values.
     */
    private String renderHtml(String text) {
        String title = escapeHtml(runtime.config().webString("web.theme.title", "FirstGate Panel"));
        String accent = escapeHtml(runtime.config().webString("web.theme.accent", "#22c55e"));
        return text.replace("${title}", title).replace("${accent}", accent);
    }

    /**
     * The ampersand is replaced first so the entities produced by later steps are not escaped
     * again; "<" becomes "&lt;", not "&amp;lt;".
     */
    private String escapeHtml(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Any extension other than .css or .js is sent as plain text.
     */
    private String contentType(String path) {
        if (path.endsWith(".css")) return "text/css; charset=utf-8";
        if (path.endsWith(".js")) return "application/javascript; charset=utf-8";
        return "text/plain; charset=utf-8";
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding, which fits directly
     * in a cookie value.
     */
    private String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Falls back to "unknown" when the exchange reports no remote address.
     */
    private String remote(HttpExchange exchange) {
        return exchange.getRemoteAddress() == null ? "unknown" : exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    /**
     * expiresAt is in epoch milliseconds and is compared against the current time on each lookup.
     */
    private record Session(String id, String csrf, long expiresAt) {
    }

    /**
     * Lets a route pick its own status and body, which handleApi sends as they are instead of
     * wrapping them.
     */
    private record Response(int status, Map<String, Object> body) {
    }
}
