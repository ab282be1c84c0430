// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** The display name, lore and enchantments of an item. */
public final class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    /**
     * Bukkit stores nothing and returns false for an out-of-range level unless the restriction is
     * ignored.
     */
    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The stand-in knows no maximum levels, so every level is accepted.
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public StandInItemMeta copy() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.enchants.putAll(enchants);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta that && Objects.equals(displayName, that.displayName)
                && Objects.equals(lore, that.lore) && enchants.equals(that.enchants);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants);
    }

    /** ' "name" {sharpness=2} lore=[a, b]' with colour codes removed; empty when there is nothing. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (displayName != null) {
            text.append(" \"").append(displayName).append('"');
        }
        if (!enchants.isEmpty()) {
            text.append(' ').append(enchants);
        }
        if (lore != null && !lore.isEmpty()) {
            text.append(" lore=").append(lore);
        }
        return text.toString().replaceAll("\u00a7.", "");
    }
}
