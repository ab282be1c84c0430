// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values under dotted paths ("a.b.c"), each dot going one section deeper. The getters without a
 * default fall back to the root's attached defaults; those with a default return it when the path
 * is absent.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    /** True when the path has a value here or in the defaults. */
    boolean contains(String path);

    /** With ignoreDefault, true only when the path has a value here. */
    boolean contains(String path, boolean ignoreDefault);

    Object get(String path);

    Object get(String path, Object def);

    /** Sets the value, creating the sections on the way; null removes the path. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    boolean getBoolean(String path, boolean def);

    /** The list's strings and plain values as text; an empty list when absent. */
    List<String> getStringList(String path);

    /** The list's maps; an empty list when absent. */
    List<Map<?, ?>> getMapList(String path);
}
