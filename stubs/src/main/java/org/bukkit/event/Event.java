// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.event;

/** Base of everything the plugin manager hands to listeners. */
public abstract class Event {
}
