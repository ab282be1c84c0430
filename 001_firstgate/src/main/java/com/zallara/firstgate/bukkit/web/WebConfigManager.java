/*
 * Loads, fills in and exposes the web panel settings kept in web.yml in the plugin data folder.
 * Construction copies the bundled file if none exists and then calls reload. reload parses the
 * YAML, adds any missing keys with their defaults, replaces a blank or default login token with a
 * random one and writes the file back. Getters read the live YamlConfiguration on each call, so
 * values set through config() take effect at once, and each getter repeats the fallback used in
 * applyDefaults.
 */
package com.zallara.firstgate.bukkit.web;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

public final class WebConfigManager {

    /**
     * The token value that reload treats as unchanged and replaces with a generated one.
     */
    public static final String DEFAULT_TOKEN = "123456";

    private final FirstGateBukkitPlugin plugin;
    private final File webFile;
    /**
     * Replaced on each reload; every getter reads from it.
     */
    private YamlConfiguration config;

    public WebConfigManager(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
        this.webFile = new File(plugin.getDataFolder(), "web.yml");
        ensureFile();
        reload();
    }

    public void reload() {
        this.config = YamlConfiguration.loadConfiguration(webFile);
        applyDefaults();
        // getToken falls back to an empty string, so a missing key and an empty value both take
        // this branch.
        if (getToken().isBlank()) {
            String token = resetToken(false);
            plugin.getLogger().warning("FirstGate web token was missing and a new login token has been generated: " + token + ". View it with /fg web token or change it from the web Settings page.");
            save();
        } else if (DEFAULT_TOKEN.equals(getToken())) {
            String token = resetToken(false);
            plugin.getLogger().warning("FirstGate Web Panel login token was still the default value and a new login token has been generated: " + token + ". View it with /fg web token or run /fg web reset-token to create another one.");
            save();
        } else {
            // Saving even when the token is untouched writes back any keys that applyDefaults
            // added.
            save();
        }
    }

    public void save() {
        try {
            config.save(webFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save web.yml: " + exception.getMessage());
        }
    }

    public YamlConfiguration config() {
        return config;
    }

    public File file() {
        return webFile;
    }

    public boolean isEnabled() {
        return getBoolean("web.enabled", true);
    }

    public String getHost() {
        return getString("web.host", "0.0.0.0");
    }

    public int getPort() {
        int port = getInt("web.port", 8087);
        // Out-of-range ports fall back to the default; for example 0 or 70000 gives 8087.
        return port >= 1 && port <= 65535 ? port : 8087;
    }

    public String getToken() {
        return getString("web.token", "");
    }

    public String getCookieName() {
        return getString("security.cookie-name", "FIRSTGATE_SESSION");
    }

    public long getSessionTimeoutMillis() {
        // Values below one minute are raised to one, so 0 or -5 gives 60000 ms. The default of 60
        // gives 3600000 ms.
        int minutes = Math.max(1, getInt("web.session-timeout-minutes", 60));
        return minutes * 60_000L;
    }

    public boolean isCsrfProtectionEnabled() {
        return getBoolean("security.csrf-protection", true);
    }

    public boolean isAuthenticationRequired() {
        return getBoolean("security.require-authentication", true);
    }

    public boolean isLocalhostWithoutAuthAllowed() {
        return getBoolean("security.allow-localhost-without-auth", false);
    }

    public boolean isRateLimitEnabled() {
        return getBoolean("web.login-rate-limit.enabled", true);
    }

    public int getMaxLoginAttempts() {
        // At least one attempt is allowed, so a configured 0 acts as 1.
        return Math.max(1, getInt("web.login-rate-limit.max-attempts", 5));
    }

    public long getLockoutMillis() {
        // Uses the same clamp as the session timeout; the default of 10 minutes gives 600000 ms.
        int minutes = Math.max(1, getInt("web.login-rate-limit.lockout-minutes", 10));
        return minutes * 60_000L;
    }

    public boolean isRawConfigEditorAllowed() {
        return getBoolean("web.allow-raw-config-editor", true);
    }

    public boolean isLogDownloadAllowed() {
        return getBoolean("web.allow-log-download", true);
    }

    public boolean isLogClearAllowed() {
        return getBoolean("web.allow-log-clear", true);
    }

    public String getThemeAccent() {
        return getString("web.theme.accent", "#22c55e");
    }

    public String getTitle() {
        return getString("web.theme.title", "FirstGate Panel");
    }

    /**
     * Records the generation time in epoch milliseconds beside the token. With save set to false
     * the caller must save, as reload does.
     */
    public String resetToken(boolean save) {
        String token = WebSecurityUtil.generateToken(32);
        config.set("web.token", token);
        config.set("web.token-generated-at", System.currentTimeMillis());
        if (save) {
            save();
        }
        return token;
    }

    public String getUrl() {
        return "http://" + getHost() + ":" + getPort();
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return config.getBoolean(path, defaultValue);
    }

    public int getInt(String path, int defaultValue) {
        return config.getInt(path, defaultValue);
    }

    public String getString(String path, String defaultValue) {
        return config.getString(path, defaultValue);
    }

    private void ensureFile() {
        // A failed mkdirs is only logged, and construction continues.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
        }
        if (!webFile.exists()) {
            // Copies the bundled web.yml only when no file exists yet, so edits on disk are kept.
            plugin.saveResource("web.yml", false);
        }
    }

    private void applyDefaults() {
        setDefault("web.enabled", true);
        setDefault("web.host", "0.0.0.0");
        setDefault("web.port", 8087);
        setDefault("web.public-warning", true);
        setDefault("web.session-timeout-minutes", 60);
        setDefault("web.login-rate-limit.enabled", true);
        setDefault("web.login-rate-limit.max-attempts", 5);
        setDefault("web.login-rate-limit.lockout-minutes", 10);
        setDefault("web.token", "");
        setDefault("web.token-generated-at", 0L);
        setDefault("web.allow-raw-config-editor", true);
        setDefault("web.allow-log-download", true);
        setDefault("web.allow-log-clear", true);
        setDefault("web.theme.accent", "#22c55e");
        setDefault("web.theme.title", "FirstGate Panel");
        setDefault("security.require-authentication", true);
        setDefault("security.allow-localhost-without-auth", false);
        setDefault("security.csrf-protection", true);
        setDefault("security.cookie-name", "FIRSTGATE_SESSION");
    }

    private void setDefault(String path, Object value) {
        // Only absent keys are set, so values a user has written, even empty ones, are left alone.
        if (!config.contains(path)) {
            config.set(path, value);
        }
    }
}
