/*
 * Holds an HTTP response built by the panel's controllers and writes it to a JDK HttpExchange.
 * Static factories fix the status, content type and UTF-8 body. header and cookies then add
 * headers and return the same instance for chaining. send writes everything and closes the
 * exchange.
 */
package com.zallara.firstgate.bukkit.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WebResponse {

    private final int status;
    private final byte[] body;
    private final String contentType;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<String> setCookies = new ArrayList<>();

    private WebResponse(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        // A null body becomes an empty array so send can read its length without a check.
        this.body = body == null ? new byte[0] : body;
    }

    public static WebResponse html(String html) {
        return text(200, "text/html; charset=utf-8", html);
    }

    public static WebResponse css(String css) {
        return text(200, "text/css; charset=utf-8", css);
    }

    public static WebResponse js(String js) {
        return text(200, "application/javascript; charset=utf-8", js);
    }

    public static WebResponse json(Object value) {
        return text(200, "application/json; charset=utf-8", JsonUtil.stringify(value));
    }

    public static WebResponse json(int status, Object value) {
        return text(status, "application/json; charset=utf-8", JsonUtil.stringify(value));
    }

    public static WebResponse text(int status, String contentType, String text) {
        // Null text is sent as an empty body.
        return new WebResponse(status, contentType, (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    public static WebResponse bytes(int status, String contentType, byte[] body) {
        return new WebResponse(status, contentType, body);
    }

    public static WebResponse redirect(String location) {
        // Sends 302 with an empty body; the client follows the Location header.
        WebResponse response = new WebResponse(302, "text/plain; charset=utf-8", new byte[0]);
        response.header("Location", location);
        return response;
    }

    public static WebResponse notFound() {
        return text(404, "text/plain; charset=utf-8", "Not found");
    }

    /**
     * Names are map keys, so a second call with the same name replaces the first value; use
     * cookies to send several cookies.
     */
    public WebResponse header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public void send(HttpExchange exchange) throws IOException {
        Headers responseHeaders = exchange.getResponseHeaders();
        // These fixed headers are set before the custom ones, so a header of the same name added
        // through header replaces them.
        responseHeaders.set("Content-Type", contentType);
        responseHeaders.set("X-Content-Type-Options", "nosniff");
        responseHeaders.set("Referrer-Policy", "same-origin");
        responseHeaders.set("Cache-Control", "no-store");
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Set-Cookie is appended rather than set, so it joins the cookies added below instead
            // of being overwritten by them.
            if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                responseHeaders.computeIfAbsent("Set-Cookie", key -> new ArrayList<>()).add(entry.getValue());
                continue;
            }
            responseHeaders.set(entry.getKey(), entry.getValue());
        }
        if (!setCookies.isEmpty()) responseHeaders.computeIfAbsent("Set-Cookie", key -> new ArrayList<>()).addAll(setCookies);
        // The body length is declared up front, so the bytes written next must be exactly this
        // array.
        exchange.sendResponseHeaders(status, body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public WebResponse cookies(List<String> cookies) {
        for (String cookie : cookies) {
            setCookies.add(cookie);
        }
        return this;
    }
}
