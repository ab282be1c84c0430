// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.enchantments.Enchantment;

public interface ItemMeta {
    void setDisplayName(String name);

    void setLore(List<String> lore);

    /** ignoreLevelRestriction allows levels above the enchantment's normal maximum. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
