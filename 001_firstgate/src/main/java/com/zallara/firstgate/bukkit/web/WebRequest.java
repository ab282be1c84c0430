package com.zallara.firstgate.bukkit.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads method, path and body when built on the HTTP thread, so the request can later be read on
 * the main thread. The session is attached by WebAuthManager.resolveSession.
 */
public final class WebRequest {

    private final HttpExchange exchange;
    private final String method;
    private final String path;
    private final String body;
    /**
     * Stays null until WebAuthManager.resolveSession sets it.
     */
    private WebSession session;

    public WebRequest(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        // getPath is already decoded, so an encoded slash splits like a real one in pathSegments.
        this.path = exchange.getRequestURI().getPath();
        // The body stream is consumed once here; read it through body() afterwards.
        try (InputStream input = exchange.getRequestBody()) {
            this.body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    /**
     * The decoded path split on '/', without empty parts: /api/players/x gives [api, players, x].
     */
    public List<String> pathSegments() {
        return Arrays.stream(path.split("/")).filter(segment -> !segment.isEmpty()).toList();
    }

    public String body() {
        return body;
    }

    public WebSession session() {
        return session;
    }

    public void session(WebSession session) {
        this.session = session;
    }

    /**
     * Returns null when no Cookie header holds the name.
     */
    public String cookie(String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String pair : header.split(";")) {
                // The limit of 2 keeps any '=' inside the value. The value is returned undecoded,
                // and the first matching pair across all headers wins.
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /**
     * The first decoded value of the query parameter, or null when it is absent.
     */
    public String queryParam(String name) {
        // The raw query is split first and decoded per part, so an encoded & or = inside a value
        // cannot break the pairs. "?a" gives "" for a, and the first match wins.
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (WebSecurityUtil.urlDecode(parts[0]).equals(name)) {
                return parts.length == 2 ? WebSecurityUtil.urlDecode(parts[1]) : "";
            }
        }
        return null;
    }

    public HttpExchange exchange() {
        return exchange;
    }
}
