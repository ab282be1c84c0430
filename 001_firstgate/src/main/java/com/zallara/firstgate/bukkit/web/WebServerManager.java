/*
 * Runs an embedded JDK HTTP server that sends every request path to a single WebRouter handler, on
 * daemon worker threads, using the host and port read from the plugin's web config. start, stop
 * and restart are synchronized so the server, executor and start-time fields change together.
 * isRunning only checks whether server is set, and startedAt drives the uptime figure. callSync
 * lets request threads run work on the Bukkit main thread and wait up to ten seconds for its
 * result.
 */
package com.zallara.firstgate.bukkit.web;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

public final class WebServerManager {
    private final FirstGateBukkitPlugin plugin;
    private HttpServer server;
    private ExecutorService executor;
    private long startedAt;

    public WebServerManager(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean startIfEnabled() {
        if (!plugin.getWebConfigManager().isEnabled()) {
            return false;
        }
        return start();
    }

    public synchronized boolean start() {
        // A second start while running returns true without binding again.
        if (isRunning()) {
            return true;
        }

        String host = plugin.getWebConfigManager().getHost();
        int port = plugin.getWebConfigManager().getPort();

        try {
            // A backlog of 0 tells HttpServer to use the system default queue length.
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
            server.createContext("/", new WebRouter(plugin));
            // A cached pool grows with concurrent requests; daemon threads do not keep the JVM
            // alive on shutdown.
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "FirstGate-Web");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.start();
            startedAt = System.currentTimeMillis();

            plugin.getLogger().info("FirstGate Web Panel enabled.");
            plugin.getLogger().info("FirstGate Web Panel listening on " + host + ":" + port + ".");
            // For the wildcard bind address the log shows a placeholder host instead of the
            // configured URL.
            plugin.getLogger().info("Open the panel using " + ("0.0.0.0".equals(host) ? "http://YOUR_SERVER_IP:" + port : getUrl()) + ".");
            plugin.getLogger().info("A secure token is required to log in. Use /fg web token to view your login token.");
            if (WebConfigManager.DEFAULT_TOKEN.equals(plugin.getWebConfigManager().getToken())) {
                plugin.getLogger().warning("Default FirstGate web login token is 123456. Change it in the web Settings page or run /fg web reset-token before public exposure.");
            }

            if ("0.0.0.0".equals(host) && plugin.getWebConfigManager().getBoolean("web.public-warning", true)) {
                plugin.getLogger().warning("SECURITY WARNING: FirstGate Web Panel is bound to 0.0.0.0 and may be reachable from your network. Keep your token private and use a firewall/reverse proxy if exposed publicly.");
            }
            return true;
        } catch (IOException | IllegalArgumentException exception) {
            server = null;
            plugin.getLogger().warning("Could not start FirstGate Web Panel on " + host + ":" + port + ": " + exception.getMessage());
            return false;
        }
    }

    public synchronized void stop() {
        if (server != null) {
            // Waits at most one second for in-flight exchanges before closing the listener.
            server.stop(1);
            server = null;
        }
        if (executor != null) {
            // Interrupts handler threads that are still running.
            executor.shutdownNow();
            executor = null;
        }
        // Zeroing this makes getUptimeMillis report 0 until the next successful start.
        startedAt = 0L;
    }

    public synchronized boolean restart() {
        stop();
        // Reloading between stop and start lets a changed host or port take effect on the new
        // bind.
        plugin.getWebConfigManager().reload();
        return start();
    }

    public boolean isRunning() {
        return server != null;
    }

    public String getUrl() {
        return plugin.getWebConfigManager().getUrl();
    }

    public long getUptimeMillis() {
        return startedAt <= 0L ? 0L : System.currentTimeMillis() - startedAt;
    }

    public <T> T callSync(Callable<T> callable) throws Exception {
        // Already on the main thread, so the callable runs directly; scheduling it and then
        // blocking here would wait on the very thread that must run it.
        if (Bukkit.isPrimaryThread()) {
            return callable.call();
        }

        Future<T> future = Bukkit.getScheduler().callSyncMethod(plugin, callable);
        // Throws TimeoutException after ten seconds; an exception thrown by the callable arrives
        // wrapped in ExecutionException.
        return future.get(10, TimeUnit.SECONDS);
    }
}
