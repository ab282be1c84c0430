/*
 * Renders the panel's login page and main app page from bundled HTML templates. Each public method
 * HTML-escapes the configured title and theme accent and passes them to loadText. loadText reads
 * the template as UTF-8, swaps each ${key} placeholder for its value, and the caller wraps the
 * text as a 200 HTML response.
 */
package com.zallara.firstgate.bukkit.web;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class PageController {

    private final FirstGateBukkitPlugin plugin;

    public PageController(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
    }

    public WebResponse loginPage() {
        String html = loadText("web/login.html", Map.of(
            "title", WebSecurityUtil.escapeHtml(plugin.getWebConfigManager().getTitle()),
            "accent", WebSecurityUtil.escapeHtml(plugin.getWebConfigManager().getThemeAccent())
        ));
        return WebResponse.html(html);
    }

    public WebResponse appPage() {
        String html = loadText("web/index.html", Map.of(
            "title", WebSecurityUtil.escapeHtml(plugin.getWebConfigManager().getTitle()),
            "accent", WebSecurityUtil.escapeHtml(plugin.getWebConfigManager().getThemeAccent())
        ));
        return WebResponse.html(html);
    }

    /**
     * Placeholders with no matching key stay in the text unchanged. A missing resource or a read
     * failure returns a small fallback page instead of throwing, so the router still gets HTML.
     */
    private String loadText(String resourcePath, Map<String, String> replacements) {
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream == null) {
                return "<!doctype html><title>FirstGate Panel</title><p>Missing resource: " + WebSecurityUtil.escapeHtml(resourcePath) + "</p>";
            }
            String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                // Values are inserted as given, so callers escape them first; for example a title
                // A&B arrives as A&amp;B.
                text = text.replace("${" + entry.getKey() + "}", entry.getValue());
            }
            return text;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not read web resource " + resourcePath + ": " + exception.getMessage());
            return "<!doctype html><title>FirstGate Panel</title><p>Could not load page.</p>";
        }
    }
}
