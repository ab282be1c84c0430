// Stand-in for Minecraft's player Inventory: not the real Minecraft. 36 slots; add() fills matching
// stacks first, then empty slots, and says whether everything fitted (the rest stays in the stack).
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    /**
     * Only the 36 main slots here, with no armor or offhand slots as in the game.
     */
    private final ItemStack[] slots = new ItemStack[36];

    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int max = stack.getItem().getMaxStackSize();
        for (ItemStack slot : slots) {
            // Matches by item alone; the game also requires equal components before merging.
            if (slot != null && slot.getItem() == stack.getItem() && slot.getCount() < max) {
                int moved = Math.min(max - slot.getCount(), stack.getCount());
                slot.setCount(slot.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
                if (stack.isEmpty()) {
                    return true;
                }
            }
        }
        for (int i = 0; i < slots.length && !stack.isEmpty(); i++) {
            if (slots[i] == null) {
                int moved = Math.min(max, stack.getCount());
                slots[i] = new ItemStack(stack.getItem(), moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        return stack.isEmpty();
    }

    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack slot : slots) {
            if (slot != null) {
                items.add(slot);
            }
        }
        return items;
    }
}
