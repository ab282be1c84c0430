// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration kept as YAML, read and written by SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        // The default SnakeYAML loader limits apply here, so text with more than 50 aliases for
        // collections fails to load, while Bukkit raises that limit to Integer.MAX_VALUE.
        LoaderOptions loaderOptions = new LoaderOptions();
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setSplitLines(false);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    /** The file's content; an empty configuration when it is missing or invalid (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // A missing file gives an empty configuration.
        } catch (IOException | InvalidConfigurationException exception) {
            Bukkit.getLogger().severe("Cannot load " + file + ": " + exception.getMessage());
        }
        return configuration;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            // This stub drops YAML comments, while Bukkit by default keeps them through a load and
            // save.
            loaded = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (loaded != null) {
            fill(this, (Map<?, ?>) loaded);
        }
    }

    private static void fill(MemorySection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                fill((MemorySection) section.createSection(key), nested);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    @Override
    protected String dump() {
        Map<String, Object> values = toMap(this);
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    private static Map<String, Object> toMap(MemorySection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            values.put(key, value instanceof MemorySection nested ? toMap(nested) : value);
        }
        return values;
    }
}
