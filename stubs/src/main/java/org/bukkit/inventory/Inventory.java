// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();
}
