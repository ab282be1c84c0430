/*
 * Runs the browser control panel on the JDK's built-in HttpServer, serving page files from the
 * classpath and a JSON API under /api/. Every request enters handle, which picks an asset, the
 * login page, the API or the index page. For the API, handleApi runs login, session lookup, the
 * auth check and the CSRF check, then hands off to routeApi. routeApi returns a plain value, which
 * is wrapped as data with status 200, or a Response to choose another status. The sessions map is
 * shared by the request threads, while start, stop and restart hold the instance lock over server
 * and startedAt.
 */
package com.zallara.firstgate.core.mod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class ModWebServer {
    /**
     * One generator serves every session id and CSRF token that token() produces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private final ModRuntime runtime;
    /**
     * Keyed by session id. A ConcurrentHashMap is used because the cached pool's request threads
     * read and write it at once. Entries leave on logout, on a token change or reset, or in the
     * expired sweep at the next login.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * A null value means stopped; isRunning and the idempotent start both depend on this.
     */
    private HttpServer server;
    /**
     * Zero means not running, and uptimeMillis reports zero for that case.
     */
    private long startedAt;

    public ModWebServer(ModRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Host and port are read from config on each call, so restart picks up changed values.
     * InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535, and that
     * case is caught here. Any failure leaves server null and returns false.
     */
    public synchronized boolean start() {
        if (server != null) return true;
        String host = runtime.config().webString("web.host", "0.0.0.0");
        int port = runtime.config().webInt("web.port", 8087);
        try {
            // A backlog of 0 asks for the system default queue length.
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
            // A single root context sends every path to handle, which does its own routing.
            server.createContext("/", this::handle);
            // Daemon threads do not keep the JVM alive once the host shuts down.
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "FirstGate-Web-" + runtime.platformName());
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            // Set only after server.start succeeds, so a failed start leaves uptime at zero.
            startedAt = System.currentTimeMillis();
            runtime.log("Web panel enabled.");
            runtime.log("Web panel listening on " + host + ":" + port + ".");
            runtime.log("Open the panel using " + runtime.publicWebUrl() + ".");
            runtime.log("A secure token is required to log in.");
            runtime.log("Use /fg web token to view your login token.");
            if (ModConfig.DEFAULT_WEB_TOKEN.equals(runtime.config().webString("web.token", ""))) {
                runtime.warn("Default FirstGate web login token is 123456. Change it in the web Settings page or run /fg web reset-token before public exposure.");
            }
            // Only the literal wildcard string triggers this warning; other addresses do not.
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
            // Waits up to one second for running exchanges to finish. The sessions map is not
            // cleared, so logins survive a restart.
            server.stop(1);
            server = null;
        }
        startedAt = 0L;
    }

    /**
     * Both steps run under one lock, so no other thread can start the server between them. If
     * start fails, the server stays stopped.
     */
    public synchronized boolean restart() {
        stop();
        return start();
    }

    public boolean isRunning() {
        return server != null;
    }

    public long uptimeMillis() {
        // For example, startedAt 1000 and now 61000 gives 60000 ms.
        return startedAt <= 0L ? 0L : System.currentTimeMillis() - startedAt;
    }

    /**
     * Later lookups in session() find nothing, so each API call gets 401 until the user logs in
     * again. /api/auth/me instead reports authenticated as false.
     */
    public void invalidateAllSessions() {
        sessions.clear();
    }

    /**
     * The check order matters: assets first, then GET /login, then the API. Any other path or
     * method falls back to index.html.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/assets/")) {
                // "/assets/app.js" maps to the classpath resource "web/assets/app.js". A missing
                // file is still sent with status 200 and an empty body.
                sendText(exchange, 200, contentType(path), resource("web" + path));
                return;
            }
            if ("/login".equals(path) && "GET".equals(method)) {
                sendText(exchange, 200, "text/html; charset=utf-8", resource("web/login.html"));
                return;
            }
            if (path.startsWith("/api/")) {
                handleApi(exchange, path, method);
                return;
            }
            sendText(exchange, 200, "text/html; charset=utf-8", resource("web/index.html"));
        } catch (Exception exception) {
            runtime.warn("Web request failed: " + exception.getMessage());
            sendJson(exchange, 500, Map.of("success", false, "error", "Internal web server error."));
        }
    }

    /**
     * Login is handled before the session lookup, and /api/auth/me before the auth check, so a
     * logged-out page can read its state and theme. The CSRF check runs before logout and every
     * routed call.
     */
    private void handleApi(HttpExchange exchange, String path, String method) throws IOException {
        if ("/api/auth/login".equals(path) && "POST".equals(method)) {
            // A missing "token" field compares as "". String.valueOf turns a JSON number such as
            // 42 into "42" before the match.
            Map<String, Object> body = ModJson.parseObject(readBody(exchange));
            if (!runtime.config().webString("web.token", "").equals(String.valueOf(body.getOrDefault("token", "")))) {
                sendJson(exchange, 401, Map.of("success", false, "error", "Invalid token."));
                return;
            }
            // Session id and CSRF token are two independent 32-byte random values; the id goes
            // only into the HttpOnly cookie, while the CSRF token goes only into the JSON body, so
            // script must read it and echo it back in a header. Expired sessions are dropped first.
            sessions.values().removeIf(expired -> expired.expiresAt() <= System.currentTimeMillis());
            // Expiry is fixed at creation. Later requests do not extend it.
            Session session = new Session(token(), token(), System.currentTimeMillis() + timeoutMillis());
            sessions.put(session.id(), session);
            // No Max-Age is set, so the browser keeps the cookie as a session cookie. The
            // server-side expiry still applies.
            exchange.getResponseHeaders().add("Set-Cookie", cookie(session.id(), false));
            runtime.data().logAction("WEB", "web", "login", remote(exchange), "success");
            sendJson(exchange, 200, Map.of("success", true, "message", "Logged in.", "csrfToken", session.csrf()));
            return;
        }
        // Null here means no cookie matched a live session.
        Session session = session(exchange);
        if ("/api/auth/me".equals(path) && "GET".equals(method)) {
            // Map.of throws on a null value, so each lookup here must return a non-null value.
            sendJson(exchange, 200, Map.of(
                    "success", true,
                    "authenticated", session != null,
                    "csrfToken", session == null ? "" : session.csrf(),
                    "title", runtime.config().webString("web.theme.title", "FirstGate Panel"),
                    "accent", runtime.config().webString("web.theme.accent", "#22c55e"),
                    "url", runtime.webUrl(),
                    "debug", runtime.config().configBoolean("settings.debug", false)
            ));
            return;
        }
        if (session == null) {
            sendJson(exchange, 401, Map.of("success", false, "error", "Authentication required."));
            return;
        }
        // Every method but GET is checked, and the routes that only write take POST alone.
        if (!"GET".equals(method) && runtime.config().webBoolean("security.csrf-protection", true)) {
            String csrf = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
            // The header must equal the CSRF value issued at login for this session.
            if (csrf == null || !csrf.equals(session.csrf())) {
                sendJson(exchange, 403, Map.of("success", false, "error", "Invalid CSRF token."));
                return;
            }
        }
        if ("/api/auth/logout".equals(path) && "POST".equals(method)) {
            sessions.remove(session.id());
            // An empty value with Max-Age=0 tells the browser to delete the cookie.
            exchange.getResponseHeaders().add("Set-Cookie", cookie("", true));
            sendJson(exchange, 200, Map.of("success", true, "message", "Logged out."));
            return;
        }
        try {
            // The body is read for every method, GET included.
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
        // A blank body becomes an empty map, so the getOrDefault calls below fall back to their
        // defaults.
        Map<String, Object> body = bodyRaw == null || bodyRaw.isBlank() ? Map.of() : ModJson.parseObject(bodyRaw);
        if ("/api/status".equals(path) && "GET".equals(method)) return runtime.status();
        if ("/api/players".equals(path) && "GET".equals(method)) {
            return Map.of(
                    "players", runtime.playerSummaries(),
                    "onlinePlayers", runtime.onlinePlayerSummaries()
            );
        }
        // Only the rest of the path is passed on; for example "/api/players/abc/kick" becomes
        // "abc/kick".
        if (path.startsWith("/api/players/")) {
            return runtime.handlePlayerApi(path.substring("/api/players/".length()), method, body);
        }
        // Any method other than GET saves the rules.
        if ("/api/rules".equals(path)) {
            if ("GET".equals(method)) {
                return Map.of(
                        "rules", runtime.config().stringList("rules.rules"),
                        "onlinePlayers", runtime.onlinePlayerSummaries(),
                        "guiTitle", runtime.config().configString("rules.gui-title", "<green>Server Rules")
                );
            }
            // Rules are replaced only when the key is present, but the config is saved either way.
            if (body.containsKey("rules")) runtime.config().setConfig("rules.rules", body.get("rules"));
            runtime.config().saveConfig();
            return message("Rules saved.");
        }
        if ("/api/starter-kit".equals(path)) {
            if ("GET".equals(method)) {
                return Map.of(
                        "items", runtime.config().mapList("starter-kit.items"),
                        "onlinePlayers", runtime.onlinePlayerSummaries()
                );
            }
            // A body without "items" stores an empty list, which clears the kit.
            runtime.config().setConfig("starter-kit.items", body.getOrDefault("items", List.of()));
            runtime.config().saveConfig();
            return message("Starter kit saved.");
        }
        if ("/api/spawns".equals(path) && "GET".equals(method)) return runtime.spawns();
        if (path.startsWith("/api/spawns/") && "POST".equals(method)) {
            return runtime.handleSpawnApi(path.substring("/api/spawns/".length()), body);
        }
        if (("/api/protection".equals(path) || "/api/protection/status".equals(path)) && "GET".equals(method)) return runtime.protectionStatus();
        if (path.startsWith("/api/protection/") && "POST".equals(method)) {
            return runtime.handleProtectionApi(path.substring("/api/protection/".length()), body);
        }
        if ("/api/config".equals(path)) {
            // GET returns the raw file text. Any other method overwrites the whole file and then
            // reloads.
            if ("GET".equals(method)) return Map.of("raw", Files.readString(runtime.config().configFile(), StandardCharsets.UTF_8));
            Files.writeString(runtime.config().configFile(), String.valueOf(body.getOrDefault("raw", "")), StandardCharsets.UTF_8);
            runtime.reload();
            return message("Config saved.");
        }
        // An unknown action falls through the later checks and ends in the 404 below.
        if (path.startsWith("/api/config/") && "POST".equals(method)) {
            String action = path.substring("/api/config/".length());
            if ("reload".equals(action)) { runtime.reload(); return message("Config reloaded."); }
            if ("backup".equals(action)) return message("Config backup is not implemented for mod web yet.");
            if ("restore-latest".equals(action)) return message("Restore latest backup is not implemented for mod web yet.");
        }
        // Served for any method.
        if (path.equals("/api/database") || path.equals("/api/database/status")) return runtime.databaseStatus();
        if (path.startsWith("/api/database/") && "POST".equals(method)) return runtime.handleDatabaseApi(path.substring("/api/database/".length()));
        if ("/api/logs".equals(path) && "GET".equals(method)) return runtime.logs();
        if ("/api/logs/clear".equals(path) && "POST".equals(method)) { runtime.clearLogs(); return message("Log cleared."); }
        if ("/api/settings".equals(path)) {
            if ("GET".equals(method)) return runtime.settings();
            // saveSettings reports whether the web token changed; existing sessions are then
            // cleared, so the user logs in again.
            boolean tokenChanged = runtime.saveSettings(body);
            if (tokenChanged) invalidateAllSessions();
            // A LinkedHashMap keeps the key order. Because this is not a Response, handleApi nests
            // it under "data" with status 200.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("success", true);
            response.put("message", tokenChanged ? "Settings saved. Web token changed; please log in again." : "Settings saved.");
            response.put("tokenChanged", tokenChanged);
            return response;
        }
        if ("/api/plugin/reload".equals(path) && "POST".equals(method)) { runtime.reload(); return message("FirstGate reloaded."); }
        if ("/api/plugin/save-data".equals(path) && "POST".equals(method)) { runtime.data().saveAll(); return message("Player data saved."); }
        if ("/api/web/reset-token".equals(path) && "POST".equals(method)) { runtime.resetWebToken(); invalidateAllSessions(); return message("Web token reset."); }
        // Response is the one way routeApi sets a status other than 200.
        return new Response(404, Map.of("success", false, "error", "Unknown API endpoint."));
    }

    /**
     * Like any plain return value, this map is nested under "data" by handleApi.
     */
    private Map<String, Object> message(String text) {
        return Map.of("success", true, "message", text);
    }

    /**
     * Returns the first cookie with the configured name that maps to an unexpired session. Expired
     * sessions are skipped here and removed at the next login.
     */
    private Session session(HttpExchange exchange) {
        // Only the first Cookie header is read.
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader == null) return null;
        String cookieName = runtime.config().webString("security.cookie-name", "FIRSTGATE_SESSION");
        for (HttpCookie cookie : HttpCookie.parse(cookieHeader)) {
            if (cookieName.equals(cookie.getName())) {
                Session session = sessions.get(cookie.getValue());
                if (session != null && session.expiresAt() > System.currentTimeMillis()) return session;
            }
        }
        return null;
    }

    private String cookie(String value, boolean expired) {
        String name = runtime.config().webString("security.cookie-name", "FIRSTGATE_SESSION");
        // HttpOnly hides the cookie from page script. SameSite=Strict stops the browser from
        // sending it on cross-site requests.
        return name + "=" + value + "; Path=/; HttpOnly; SameSite=Strict" + (expired ? "; Max-Age=0" : "");
    }

    private long timeoutMillis() {
        // 60 minutes gives 3,600,000 ms. Zero or a negative value is clamped to 1 minute, which is
        // 60,000 ms.
        return Math.max(1, runtime.config().webInt("web.session-timeout-minutes", 60)) * 60000L;
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        sendText(exchange, status, "application/json; charset=utf-8", ModJson.stringify(body));
    }

    private void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        // Content length must be the UTF-8 byte count, not the character count; "é" is one
        // character but two bytes.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing ends the exchange, so each request path must send exactly one response and then
        // return.
        exchange.close();
    }

    private String readBody(HttpExchange exchange) throws IOException {
        // The whole body is read into memory as UTF-8.
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String resource(String path) throws IOException {
        try (InputStream stream = ModWebServer.class.getClassLoader().getResourceAsStream(path)) {
            // A missing resource yields an empty string rather than an error.
            if (stream == null) return "";
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String contentType(String path) {
        if (path.endsWith(".css")) return "text/css; charset=utf-8";
        if (path.endsWith(".js")) return "application/javascript; charset=utf-8";
        // Any other extension, .html and .svg included, is sent as plain text.
        return "text/plain; charset=utf-8";
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding.
     */
    private String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String remote(HttpExchange exchange) {
        // Falls back to "unknown" when no remote address is available for the action log.
        return exchange.getRemoteAddress() == null ? "unknown" : exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    /**
     * id is the cookie value and the map key, csrf is echoed in the X-CSRF-Token header, and
     * expiresAt is in epoch milliseconds.
     */
    private record Session(String id, String csrf, long expiresAt) {
    }

    /**
     * Carries a status and the full JSON body, which handleApi sends unwrapped.
     */
    private record Response(int status, Map<String, Object> body) {
    }
}
