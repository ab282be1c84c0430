/*
 * Keeps config.yml and web.yml from a data folder as nested string-keyed maps that callers read
 * and write by dotted paths such as "storage.mysql.port". load() creates folders, seeds missing
 * files from classpath resources, parses both files, fills in absent defaults and writes a file
 * back only if something was added. reload() repeats only the parse, default and token steps.
 * Typed getters turn loose YAML values into strings, booleans or ints with fallbacks. Setters
 * build intermediate maps in memory, and nothing reaches disk until saveConfig or saveWeb runs.
 * Before the first load the maps are null, so getters return their fallbacks and setters must not
 * be used yet.
 */
package com.zallara.firstgate.core.mod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class ModConfig {

    public static final String DEFAULT_WEB_TOKEN = "123456";

    /**
     * One generator shared by every instance, used only for web tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dataFolder;
    private final Path configFile;
    private final Path webFile;
    private final Yaml yaml;
    /**
     * Replaced by a new map on each load or reload, so a map taken earlier from rawConfig or
     * rawWeb keeps the old contents.
     */
    private Map<String, Object> config;
    private Map<String, Object> web;

    /**
     * Only resolves paths and sets up block-style YAML output with two-space indent; no file is
     * touched until load().
     */
    public ModConfig(final Path dataFolder) {
        this.dataFolder = dataFolder;
        this.configFile = dataFolder.resolve("config.yml");
        this.webFile = dataFolder.resolve("web.yml");
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndent(2);
        this.yaml = new Yaml(options);
    }

    /**
     * Order matters: the copy steps must run before loadMap, because Files.readString throws if a
     * file is missing. players.yml is only created with a "players:" header here and is not read
     * by this class.
     */
    public void load() throws IOException {
        Files.createDirectories(this.dataFolder);
        Files.createDirectories(this.dataFolder.resolve("logs"));
        Files.createDirectories(this.dataFolder.resolve("backups"));
        this.copyResourceIfMissing("config.yml", this.configFile);
        this.copyResourceIfMissing("web.yml", this.webFile);
        if (Files.notExists(this.dataFolder.resolve("players.yml"))) {
            Files.writeString(this.dataFolder.resolve("players.yml"), "players:\n", StandardCharsets.UTF_8);
        }
        this.config = this.loadMap(this.configFile);
        this.web = this.loadMap(this.webFile);

        // Both default passes always run, because plain assignment and boolean OR are used, never
        // a short-circuiting operator.
        boolean configChanged = this.applyConfigDefaults();
        boolean webChanged = this.applyWebDefaults();
        // If web.token is absent, applyWebDefaults has already filled it and set
        // token-generated-at to 0. This branch only fires when the key exists but is blank, for
        // example token: "", and then both the token and the current time in milliseconds are
        // written.
        if (this.webString("web.token", "").isBlank()) {
            this.setWeb("web.token", this.generateToken());
            this.setWeb("web.token-generated-at", System.currentTimeMillis());
            webChanged = true;
        }
        if (configChanged) {
            this.saveConfig();
        }
        if (webChanged) {
            this.saveWeb();
        }
    }

    /**
     * Unlike load it neither creates folders nor seeds files, so a deleted config.yml or web.yml
     * makes this throw IOException before either map is replaced.
     */
    public void reload() throws IOException {
        this.config = this.loadMap(this.configFile);
        this.web = this.loadMap(this.webFile);
        boolean configChanged = this.applyConfigDefaults();
        boolean webChanged = this.applyWebDefaults();
        if (this.webString("web.token", "").isBlank()) {
            this.setWeb("web.token", this.generateToken());
            this.setWeb("web.token-generated-at", System.currentTimeMillis());
            webChanged = true;
        }
        if (configChanged) {
            this.saveConfig();
        }
        if (webChanged) {
            this.saveWeb();
        }
    }

    public void saveConfig() throws IOException {
        this.dump(this.configFile, this.config);
    }

    public void saveWeb() throws IOException {
        this.dump(this.webFile, this.web);
    }

    public Path dataFolder() {
        return this.dataFolder;
    }

    public Path configFile() {
        return this.configFile;
    }

    public Path webFile() {
        return this.webFile;
    }

    /**
     * Returns the live map, not a copy: edits show up in later getters and in the next saveConfig.
     */
    public Map<String, Object> rawConfig() {
        return this.config;
    }

    public Map<String, Object> rawWeb() {
        return this.web;
    }

    /**
     * String.valueOf turns any stored value into text, so a port of 8087 comes back as "8087".
     * Only a missing path or an explicit null uses the fallback.
     */
    public String configString(final String path, final String fallback) {
        final Object value = this.get(this.config, path);
        return value == null ? fallback : String.valueOf(value);
    }

    public String webString(final String path, final String fallback) {
        final Object value = this.get(this.web, path);
        return value == null ? fallback : String.valueOf(value);
    }

    public boolean configBoolean(final String path, final boolean fallback) {
        return this.booleanValue(this.get(this.config, path), fallback);
    }

    public boolean webBoolean(final String path, final boolean fallback) {
        return this.booleanValue(this.get(this.web, path), fallback);
    }

    public int configInt(final String path, final int fallback) {
        return this.intValue(this.get(this.config, path), fallback);
    }

    public int webInt(final String path, final int fallback) {
        return this.intValue(this.get(this.web, path), fallback);
    }

    /**
     * Each element becomes String.valueOf(element). A missing path or a non-list value gives an
     * immutable empty list.
     */
    public List<String> stringList(final String path) {
        final Object value = this.get(this.config, path);
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    /**
     * Elements that are not maps are dropped. Each kept map is copied with its keys stringified,
     * but the values are the same objects, so nested maps are still shared with the config.
     */
    public List<Map<String, Object>> mapList(final String path) {
        final Object value = this.get(this.config, path);
        if (value instanceof List<?> list) {
            final List<Map<String, Object>> maps = new ArrayList<>();
            for (Object element : list) {
                if (element instanceof Map<?, ?> source) {
                    final Map<String, Object> copy = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : source.entrySet()) {
                        copy.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    maps.add(copy);
                }
            }
            return maps;
        }
        return List.of();
    }

    public void setConfig(final String path, final Object value) {
        this.set(this.config, path, value);
    }

    public void setWeb(final String path, final Object value) {
        this.set(this.web, path, value);
    }

    /**
     * Shallow copy with string keys. A missing path or a non-map value gives an immutable empty
     * map, so callers must not try to put into it.
     */
    public Map<String, Object> section(final String path) {
        final Object value = this.get(this.config, path);
        if (value instanceof Map<?, ?> source) {
            final Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return copy;
        }
        return Map.of();
    }

    /**
     * Returns true if at least one key was added. An explicit null in the file counts as missing
     * and is overwritten, while a value of the wrong type is kept. The rules list is rewritten
     * whenever stringList finds no entries, which includes an empty list or a scalar under
     * rules.rules.
     */
    private boolean applyConfigDefaults() {
        boolean changed = false;
        changed |= this.setDefault(this.config, "config-version", 6);
        changed |= this.setDefault(this.config, "storage.type", "sqlite");
        changed |= this.setDefault(this.config, "storage.migrate-yaml-to-database", true);
        changed |= this.setDefault(this.config, "storage.sqlite.file", "firstgate.db");
        changed |= this.setDefault(this.config, "storage.sqlite.backup-before-migration", true);
        changed |= this.setDefault(this.config, "storage.mysql.enabled", false);
        changed |= this.setDefault(this.config, "storage.mysql.host", "localhost");
        changed |= this.setDefault(this.config, "storage.mysql.port", 3306);
        changed |= this.setDefault(this.config, "storage.mysql.database", "firstgate");
        changed |= this.setDefault(this.config, "storage.mysql.username", "root");
        changed |= this.setDefault(this.config, "storage.mysql.password", "");
        changed |= this.setDefault(this.config, "storage.mysql.use-ssl", false);
        changed |= this.setDefault(this.config, "settings.debug", false);
        changed |= this.setDefault(this.config, "onboarding.enabled", true);
        changed |= this.setDefault(this.config, "onboarding.teleport-to-tutorial-on-first-join", true);
        changed |= this.setDefault(this.config, "onboarding.require-rules-acceptance", true);
        changed |= this.setDefault(this.config, "onboarding.give-starter-kit-after-rules", true);
        changed |= this.setDefault(this.config, "onboarding.teleport-to-main-spawn-after-accept", true);
        changed |= this.setDefault(this.config, "onboarding.complete-after-rules-accepted", true);
        changed |= this.setDefault(this.config, "protection.enabled", true);
        changed |= this.setDefault(this.config, "protection.duration-minutes", 5);
        changed |= this.setDefault(this.config, "protection.block-pvp-damage-to-protected-player", true);
        changed |= this.setDefault(this.config, "protection.block-mob-damage-to-protected-player", true);
        changed |= this.setDefault(this.config, "protection.block-protected-player-pvp-attacks", true);
        changed |= this.setDefault(this.config, "protection.block-fall-damage", true);
        changed |= this.setDefault(this.config, "protection.block-fire-damage", false);
        changed |= this.setDefault(this.config, "protection.block-lava-damage", false);
        changed |= this.setDefault(this.config, "protection.reminder-enabled", true);
        changed |= this.setDefault(this.config, "protection.reminder-interval-seconds", 30);
        changed |= this.setDefault(this.config, "starter-kit.enabled", true);
        if (this.stringList("rules.rules").isEmpty()) {
            this.setConfig("rules.rules", List.of(
                    "<yellow>1. Be respectful.",
                    "<yellow>2. No griefing.",
                    "<yellow>3. No cheating.",
                    "<yellow>4. Follow staff instructions.",
                    "<yellow>5. Have fun."
            ));
            changed = true;
        }
        return changed;
    }

    /**
     * generateToken runs on every call, even when a token already exists and the new one is thrown
     * away.
     */
    private boolean applyWebDefaults() {
        boolean changed = false;
        changed |= this.setDefault(this.web, "web.enabled", true);
        changed |= this.setDefault(this.web, "web.host", "0.0.0.0");
        changed |= this.setDefault(this.web, "web.port", 8087);
        changed |= this.setDefault(this.web, "web.public-warning", true);
        changed |= this.setDefault(this.web, "web.session-timeout-minutes", 60);
        changed |= this.setDefault(this.web, "web.login-rate-limit.enabled", true);
        changed |= this.setDefault(this.web, "web.login-rate-limit.max-attempts", 5);
        changed |= this.setDefault(this.web, "web.login-rate-limit.lockout-minutes", 10);
        changed |= this.setDefault(this.web, "web.token", this.generateToken());
        changed |= this.setDefault(this.web, "web.token-generated-at", 0L);
        changed |= this.setDefault(this.web, "web.allow-raw-config-editor", true);
        changed |= this.setDefault(this.web, "web.allow-log-download", true);
        changed |= this.setDefault(this.web, "web.allow-log-clear", true);
        changed |= this.setDefault(this.web, "web.theme.accent", "#22c55e");
        changed |= this.setDefault(this.web, "web.theme.title", "FirstGate Panel");
        changed |= this.setDefault(this.web, "security.require-authentication", true);
        changed |= this.setDefault(this.web, "security.allow-localhost-without-auth", false);
        changed |= this.setDefault(this.web, "security.csrf-protection", true);
        changed |= this.setDefault(this.web, "security.cookie-name", "FIRSTGATE_SESSION");
        return changed;
    }

    /**
     * An empty file makes SnakeYAML return null and gives an empty map. A document whose top level
     * is not a map, such as a list, is also replaced by an empty map, and the next save overwrites
     * the file with defaults only. Only top-level keys are stringified; nested maps stay as
     * SnakeYAML built them.
     */
    private Map<String, Object> loadMap(final Path file) throws IOException {
        final String raw = Files.readString(file, StandardCharsets.UTF_8);
        final Object loaded = this.yaml.load(raw);
        if (loaded instanceof Map<?, ?> source) {
            final Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return map;
        }
        return new LinkedHashMap<>();
    }

    /**
     * Rewrites the whole file from the map, so YAML comments and formatting in the original file
     * are lost on the first save.
     */
    private void dump(final Path file, final Map<String, Object> map) throws IOException {
        Files.writeString(file, this.yaml.dump(map), StandardCharsets.UTF_8);
    }

    /**
     * An existing file is never overwritten. If the resource is absent, an empty file is written,
     * which loadMap reads as an empty map that the default passes then fill.
     */
    private void copyResourceIfMissing(final String resourcePath, final Path target) throws IOException {
        if (Files.exists(target)) {
            return;
        }
        try (InputStream stream = ModConfig.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (stream == null) {
                Files.writeString(target, "", StandardCharsets.UTF_8);
                return;
            }
            Files.copy(stream, target);
        }
    }

    /**
     * Walks one key per dotted segment: "storage.mysql.port" looks up storage, then mysql, then
     * port. The walk returns null as soon as a step is not a map, so a missing branch and a null
     * leaf look the same. A null root also gives null.
     */
    private Object get(final Map<String, Object> root, final String path) {
        final String[] parts = path.split("\\.");
        Object current = root;
        for (String part : parts) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private void set(final Map<String, Object> root, final String path, final Object value) {
        final String[] parts = path.split("\\.");
        Map<String, Object> current = root;
        for (int index = 0; index < parts.length - 1; index++) {
            Object next = current.get(parts[index]);
            if (!(next instanceof Map<?, ?>)) {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[index], next);
            }
            current = (Map<String, Object>) next;
        }
        current.put(parts[parts.length - 1], value);
    }

    /**
     * Writes only when get finds nothing, so values the user set, including false, 0 or an empty
     * string, are never replaced.
     */
    private boolean setDefault(final Map<String, Object> root, final String path, final Object value) {
        if (this.get(root, path) != null) {
            return false;
        }
        this.set(root, path, value);
        return true;
    }

    /**
     * Strings are parsed by Boolean.parseBoolean: "TRUE" gives true, while "yes" or "1" give
     * false, not the fallback. Numbers and other types fall back.
     */
    private boolean booleanValue(final Object value, final boolean fallback) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String text) {
            return Boolean.parseBoolean(text.toLowerCase(Locale.ROOT));
        }
        return fallback;
    }

    /**
     * Numbers are narrowed with intValue, so 2.9 becomes 2 and a long outside the int range wraps.
     * Other values are parsed as text: "30" gives 30, but "30s" or "3.5" give the fallback.
     */
    private int intValue(final Object value, final int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * 32 random bytes encoded as unpadded URL-safe Base64 always give a 43-character token,
     * because 256 bits need 43 six-bit characters.
     */
    public String generateToken() {
        final byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
