// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.bukkit.StandInItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta, or null for air, which has none. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new StandInItemMeta() : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) {
            return false;
        }
        meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).copy();
        return true;
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.copy();
        return copy;
    }

    /** For example: 1x DIAMOND_SWORD "Starter Sword" {sharpness=2} lore=[A sword]. */
    @Override
    public String toString() {
        // Bukkit prints ItemStack{TYPE x amount, ...}; this stub puts the amount first.
        return amount + "x " + type + (meta == null ? "" : meta.toString());
    }
}
