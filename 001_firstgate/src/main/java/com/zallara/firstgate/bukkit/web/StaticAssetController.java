/*
 * Serves the panel's stylesheet and script from bundled resources. A request path is mapped to a
 * resource name through a fixed table, and only mapped paths are read. The content type follows
 * from the file extension.
 */
package com.zallara.firstgate.bukkit.web;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.io.IOException;
import java.io.InputStream;

public final class StaticAssetController {

    private final FirstGateBukkitPlugin plugin;

    public StaticAssetController(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
    }

    public WebResponse handle(String path) {
        // Only these two exact paths resolve. Any other path under /assets/, such as
        // /assets/other.css, gets 404 without touching the resource loader.
        String resource = switch (path) {
            case "/assets/app.css" -> "web/assets/app.css";
            case "/assets/app.js" -> "web/assets/app.js";
            default -> null;
        };
        if (resource == null) {
            return WebResponse.notFound();
        }
        try (InputStream stream = plugin.getResource(resource)) {
            if (stream == null) {
                return WebResponse.notFound();
            }
            byte[] bytes = stream.readAllBytes();
            if (resource.endsWith(".css")) {
                return WebResponse.bytes(200, "text/css; charset=utf-8", bytes);
            }
            return WebResponse.bytes(200, "application/javascript; charset=utf-8", bytes);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not serve web asset " + resource + ": " + exception.getMessage());
            return WebResponse.text(500, "text/plain; charset=utf-8", "Could not load asset.");
        }
    }
}
