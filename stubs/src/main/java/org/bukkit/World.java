// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    Location getSpawnLocation();

    /** Drops the item on the ground at the location. */
    void dropItemNaturally(Location location, ItemStack item);
}
