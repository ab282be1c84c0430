// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/** A section held in memory: a map of keys to values or nested sections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    /** The root section itself. */
    protected MemorySection() {
        this.root = (FileConfiguration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // This stub lists only the keys held here, while Bukkit also adds the defaults' keys when
        // the root's copyDefaults option is on.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection section) {
                for (String key : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        // Paths always split on '.' here, while Bukkit takes the separator from the root's
        // options.
        String[] keys = path.split("\\.", -1);
        for (int index = 0; index < keys.length - 1; index++) {
            if (!(section.map.get(keys[index]) instanceof MemorySection next)) {
                return def;
            }
            section = next;
        }
        Object value = section.map.get(keys[keys.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] keys = path.split("\\.", -1);
        for (int index = 0; index < keys.length - 1; index++) {
            Object next = section.map.get(keys[index]);
            if (!(next instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                next = new MemorySection(section, keys[index]);
                section.map.put(keys[index], next);
            }
            section = (MemorySection) next;
        }
        if (value == null) {
            section.map.remove(keys[keys.length - 1]);
        } else {
            section.map.put(keys[keys.length - 1], value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection parent = this;
        if (dot >= 0) {
            String parentPath = path.substring(0, dot);
            if (!(get(parentPath, null) instanceof MemorySection)) {
                createSection(parentPath);
            }
            parent = (MemorySection) get(parentPath, null);
        }
        String key = path.substring(dot + 1);
        MemorySection section = new MemorySection(parent, key);
        parent.map.put(key, section);
        return section;
    }

    /** The section here, else the defaults' section at the same path, else null. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value instanceof ConfigurationSection section) {
            return section;
        }
        // When only the defaults hold a section, Bukkit creates and returns a new empty section at
        // this path, but this stub returns the defaults' own section. It does the same when a
        // non-section value sits here, a case where Bukkit returns null.
        return getDefault(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        double def = getDefault(path) instanceof Number number ? number.doubleValue() : 0.0D;
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    result.add(String.valueOf(value));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof Map<?, ?> entry) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    private Object getDefault(String path) {
        ConfigurationSection defaults = root.getDefaults();
        if (defaults == null || defaults == root) {
            return null;
        }
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** Copies in every value of the source that is absent here, going into nested sections. */
    protected void copyMissing(MemorySection source) {
        for (Map.Entry<String, Object> entry : source.map.entrySet()) {
            Object own = map.get(entry.getKey());
            if (entry.getValue() instanceof MemorySection sourceSection) {
                if (!(own instanceof MemorySection)) {
                    if (own != null) {
                        continue;
                    }
                    own = new MemorySection(this, entry.getKey());
                    map.put(entry.getKey(), own);
                }
                ((MemorySection) own).copyMissing(sourceSection);
            } else if (own == null) {
                map.put(entry.getKey(), entry.getValue() instanceof List<?> list ? new ArrayList<>(list) : entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
