// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A row of slots with an owner and a title. */
class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** "22: 1x LIME_CONCRETE "Accept Rules", 26: ..." over the filled slots; "empty" when none. */
    String describe(boolean withSlots) {
        List<String> parts = new ArrayList<>();
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                parts.add((withSlots ? slot + ": " : "") + slots[slot]);
            }
        }
        return parts.isEmpty() ? "empty" : String.join(", ", parts);
    }
}
