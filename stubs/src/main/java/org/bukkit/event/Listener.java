// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the plugin manager registers. */
public interface Listener {
}
