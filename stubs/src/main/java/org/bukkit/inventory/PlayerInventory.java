// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Bukkit declares addItem on Inventory; in this stub only a PlayerInventory has it.
 */
public interface PlayerInventory extends Inventory {
    /**
     * Fills stacks of the same item first, then empty slots. Returns what did not fit, keyed by
     * the index of the argument it came from.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
