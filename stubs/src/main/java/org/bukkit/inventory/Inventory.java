// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    /** The item in the slot, or null when it is empty. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();
}
