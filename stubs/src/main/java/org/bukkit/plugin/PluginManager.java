// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);
}
