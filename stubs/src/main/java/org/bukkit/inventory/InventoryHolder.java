// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
