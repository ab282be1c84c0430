/*
 * Receives every HTTP request for the web panel and picks its answer. handle wraps the exchange in
 * a WebRequest and sends whatever route returns; any exception becomes a 500 JSON error. route
 * checks in a fixed order: preflight, static assets, session lookup, the login and status
 * endpoints, the login page, the authenticated API, then the app page for any other GET. API calls
 * other than logout go to ApiController through the web server manager's callSync.
 */
package com.zallara.firstgate.bukkit.web;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebRouter implements HttpHandler {

    private final FirstGateBukkitPlugin plugin;
    private final PageController pageController;
    private final StaticAssetController staticAssetController;
    private final ApiController apiController;

    public WebRouter(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
        this.pageController = new PageController(plugin);
        this.staticAssetController = new StaticAssetController(plugin);
        this.apiController = new ApiController(plugin);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            WebRequest request = new WebRequest(exchange);
            WebResponse response = route(request);
            response.send(exchange);
        } catch (Exception exception) {
            plugin.getLogger().warning("Web request failed: " + exception.getMessage());
            WebResponse.json(500, object("success", false, "error", "Internal web server error.")).send(exchange);
        }
    }

    private WebResponse route(WebRequest request) throws Exception {
        if ("OPTIONS".equals(request.method())) {
            // OPTIONS gets an empty 204 before any session or access check.
            return WebResponse.text(204, "text/plain; charset=utf-8", "");
        }
        // Assets are served before the session is resolved, so the stylesheet and script load
        // without logging in.
        if (request.path().startsWith("/assets/")) {
            return staticAssetController.handle(request.path());
        }

        // This must run before any access check below, since isAccessAllowed, isCsrfValid and
        // logout read the session it stores on the request.
        plugin.getWebAuthManager().resolveSession(request);

        // Login and status are matched before the API access check, so they answer callers who are
        // not logged in.
        if ("/api/auth/login".equals(request.path()) && "POST".equals(request.method())) {
            return handleLogin(request);
        }

        if ("/api/auth/me".equals(request.path()) && "GET".equals(request.method())) {
            return handleMe(request);
        }

        if ("/login".equals(request.path()) && "GET".equals(request.method())) {
            // A visitor who already has access, by session or by a waived rule, is sent to the app
            // instead of the login form.
            if (plugin.getWebAuthManager().isAccessAllowed(request)) {
                return WebResponse.redirect("/");
            }
            return pageController.loginPage();
        }

        if (request.path().startsWith("/api/")) {
            if (!plugin.getWebAuthManager().isAccessAllowed(request)) {
                return WebResponse.json(401, object("success", false, "error", "Authentication required."));
            }
            // Only POST requests are checked for a CSRF token; GET API calls need access alone.
            if ("POST".equals(request.method()) && !plugin.getWebAuthManager().isCsrfValid(request)) {
                return WebResponse.json(403, object("success", false, "error", "Invalid CSRF token."));
            }
            // Logout is handled here, after the CSRF check, so the expiring cookie is set on the
            // response.
            if ("/api/auth/logout".equals(request.path()) && "POST".equals(request.method())) {
                plugin.getWebAuthManager().logout(request);
                return WebResponse.json(object("success", true, "message", "Logged out."))
                    .header("Set-Cookie", plugin.getWebAuthManager().createExpiredSessionCookie());
            }
            return plugin.getWebServerManager().callSync(() -> apiController.handle(request));
        }

        if ("GET".equals(request.method())) {
            if (!plugin.getWebAuthManager().isAccessAllowed(request)) {
                return WebResponse.redirect("/login");
            }
            return pageController.appPage();
        }

        return WebResponse.notFound();
    }

    private WebResponse handleLogin(WebRequest request) {
        Map<String, Object> body;
        try {
            body = JsonUtil.parseObject(request.body());
        } catch (IllegalArgumentException exception) {
            return WebResponse.json(400, object("success", false, "error", "Invalid login request."));
        }
        // A missing token key becomes an empty string and is checked like any other token.
        String token = String.valueOf(body.getOrDefault("token", ""));
        // The client IP text is the rate-limit key, so failures from one address count together.
        WebAuthManager.LoginResult result = plugin.getWebAuthManager().login(request.exchange().getRemoteAddress().getAddress().getHostAddress(), token);
        if (!result.success()) {
            return WebResponse.json(401, object("success", false, "error", result.error()));
        }
        plugin.getAdminLogger().logWebAction("web", "login", request.exchange().getRemoteAddress().getAddress().getHostAddress(), "success");
        // The session id goes only into the HttpOnly cookie. The CSRF token is returned in the
        // body, and later POSTs must echo it in the X-CSRF-Token header.
        return WebResponse.json(object(
            "success", true,
            "message", "Logged in.",
            "csrfToken", result.session().getCsrfToken()
        )).header("Set-Cookie", plugin.getWebAuthManager().createSessionCookie(result.session()));
    }

    private WebResponse handleMe(WebRequest request) {
        boolean authenticated = plugin.getWebAuthManager().isAccessAllowed(request);
        return WebResponse.json(object(
            "success", true,
            "authenticated", authenticated,
            "csrfToken", request.session() == null ? "" : request.session().getCsrfToken(),
            "title", plugin.getWebConfigManager().getTitle(),
            "accent", plugin.getWebConfigManager().getThemeAccent(),
            "url", plugin.getWebServerManager().getUrl(),
            "debug", plugin.getConfigManager().getBoolean("settings.debug", false)
        ));
    }

    /**
     * Pairs alternating keys and values into an ordered map; a trailing unpaired value is dropped,
     * so object("a", 1, "b") gives {a=1}.
     */
    private Map<String, Object> object(Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            map.put(String.valueOf(values[index]), values[index + 1]);
        }
        return map;
    }
}
