// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.plugin;

/** The name and version from plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;

    /**
     * Bukkit's matching constructor also takes the main class name.
     */
    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
