// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 36 storage slots. */
final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    StandInPlayerInventory(Player owner) {
        // Only the 36 storage slots exist here, while a Bukkit player inventory also holds armour
        // and off-hand slots and reports a size of 41.
        super(owner, 36, "Inventory");
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            int max = Math.max(1, item.getType().getMaxStackSize());
            // Stacks of the same item are topped up first, then empty slots are filled.
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (slots[slot] != null && slots[slot].isSimilar(item) && slots[slot].getAmount() < max) {
                    int moved = Math.min(remaining, max - slots[slot].getAmount());
                    slots[slot].setAmount(slots[slot].getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(remaining, max));
                    slots[slot] = stack;
                    remaining -= stack.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }
}
