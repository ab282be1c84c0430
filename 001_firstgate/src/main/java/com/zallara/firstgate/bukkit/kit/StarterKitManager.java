/*
 * Gives a player the items listed under starter-kit.items, where each entry is a map with a
 * material and optional amount, name, lore and enchantments. giveStarterKit resolves each material
 * through a few name forms, clamps the amount to one stack, and applies the display meta and
 * enchantments. Stacks that do not fit in the inventory are dropped at the player's feet. Invalid
 * materials and enchantments are logged and skipped rather than failing the whole kit. Only when
 * at least one item was handed out is the profile marked as having received the kit and all player
 * data saved.
 */
package com.zallara.firstgate.bukkit.kit;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;
import com.zallara.firstgate.bukkit.data.PlayerProfile;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StarterKitManager {
  private final FirstGateBukkitPlugin plugin;

  public StarterKitManager(FirstGateBukkitPlugin plugin) {
    this.plugin = plugin;
  }

  public boolean isEnabled() {
    return plugin.getConfigManager().getBoolean("starter-kit.enabled", true);
  }

  public boolean giveStarterKit(Player player, PlayerProfile profile) {
    // An empty list, or one where every entry is invalid, leaves the profile untouched and returns
    // false.
    boolean anyValidItem = false;

    List<Map<?, ?>> items = plugin.getConfig().getMapList("starter-kit.items");
    for (Map<?, ?> itemMap : items) {
      // A missing material key becomes an empty string, which resolveMaterial turns into null, so
      // the entry is skipped with a warning.
      Object materialValue = itemMap.containsKey("material") ? itemMap.get("material") : "";
      String materialName = String.valueOf(materialValue);
      Material material = resolveMaterial(materialName);
      if (material == null || material.isAir()) {
        plugin.getLogger().warning("Skipping invalid starter kit material: " + materialName);
        continue;
      }

      int amount = parseAmount(itemMap.get("amount"), material.getMaxStackSize());
      ItemStack itemStack = new ItemStack(material, amount);
      applyMeta(itemStack, itemMap);
      // addItem returns the stacks that did not fit. Each one is dropped at the player's location,
      // so a full inventory loses nothing.
      player.getInventory().addItem(itemStack).values()
        .forEach((leftover) -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
      // This is set even when part or all of the stack landed on the ground.
      anyValidItem = true;
    }

    if (anyValidItem) {
      profile.setStarterKitReceived(true);
      // This writes every profile, not just this one.
      plugin.getPlayerDataManager().saveAll();
    }

    return anyValidItem;
  }

  /**
   * The raw name is tried first, then a trimmed, lowercased copy with any namespace prefix
   * removed, and finally the whole trimmed name uppercased. For example, " stone " becomes
   * "STONE".
   */
  private Material resolveMaterial(String materialName) {
    if (materialName == null || materialName.isBlank()) {
      return null;
    }

    Material direct = Material.matchMaterial(materialName);
    if (direct != null) {
      return direct;
    }

    String normalized = materialName.trim().toLowerCase(Locale.ROOT);
    int namespaceSeparator = normalized.indexOf(':');
    // At least one character must follow the colon, so "minecraft:" falls through to the
    // whole-name lookup.
    if (namespaceSeparator >= 0 && namespaceSeparator + 1 < normalized.length()) {
      return Material.matchMaterial(normalized.substring(namespaceSeparator + 1).toUpperCase(Locale.ROOT));
    }

    return Material.matchMaterial(normalized.toUpperCase(Locale.ROOT));
  }

  private int parseAmount(Object amountObject, int maxStackSize) {
    int amount = 1;
    if (amountObject instanceof Number number) {
      amount = number.intValue();
    } else if (amountObject != null) {
      try {
        amount = Integer.parseInt(String.valueOf(amountObject));
      } catch (NumberFormatException ignored) {
      }
    }
    // A missing or unparseable amount stays 1, and the result is clamped to between 1 and the
    // stack size (itself at least 1). For example, 100 with a stack size of 64 gives 64, while 0,
    // -5 or "abc" give 1.
    return Math.max(1, Math.min(amount, Math.max(1, maxStackSize)));
  }

  private void applyMeta(ItemStack itemStack, Map<?, ?> itemMap) {
    ItemMeta meta = itemStack.getItemMeta();
    // If the item has no meta, its name, lore and enchantments are all ignored.
    if (meta == null) {
      return;
    }

    Object nameObject = itemMap.get("name");
    if (nameObject instanceof String name && !name.isBlank()) {
      meta.setDisplayName(plugin.getMessageUtil().format(name, Map.of()));
    }

    Object loreObject = itemMap.get("lore");
    if (loreObject instanceof List<?> loreList && !loreList.isEmpty()) {
      // Lore entries of any type are turned into strings, so numbers are printed as text.
      List<String> lines = loreList.stream().map(String::valueOf).toList();
      meta.setLore(plugin.getMessageUtil().formats(lines, Map.of()));
    }

    Object enchantmentsObject = itemMap.get("enchantments");
    if (enchantmentsObject instanceof Map<?, ?> enchantments) {
      for (Map.Entry<?, ?> entry : enchantments.entrySet()) {
        Enchantment enchantment = resolveEnchantment(String.valueOf(entry.getKey()));
        if (enchantment == null) {
          plugin.getLogger().warning("Skipping invalid starter kit enchantment: " + entry.getKey());
          continue;
        }
        // A missing or unparseable level defaults to 1, and zero or negative values are raised to
        // 1.
        int level = parsePositiveInt(entry.getValue(), 1);
        // Passing true ignores the level restriction, so configured levels above the usual maximum
        // are kept.
        meta.addEnchant(enchantment, level, true);
      }
    }

    itemStack.setItemMeta(meta);
  }

  private int parsePositiveInt(Object value, int defaultValue) {
    if (value instanceof Number number) {
      return Math.max(1, number.intValue());
    }
    if (value != null) {
      try {
        return Math.max(1, Integer.parseInt(String.valueOf(value)));
      } catch (NumberFormatException ignored) {
      }
    }
    return defaultValue;
  }

  private Enchantment resolveEnchantment(String key) {
    String normalized = key.toLowerCase(Locale.ROOT);
    // Keys with a colon are parsed as full namespaced keys, and others go into the minecraft
    // namespace, e.g. "SHARPNESS" becomes minecraft:sharpness. An unparseable key returns null.
    NamespacedKey namespacedKey = normalized.contains(":") ? NamespacedKey.fromString(normalized) : NamespacedKey.minecraft(normalized);
    if (namespacedKey == null) {
      return null;
    }

    Enchantment byRegistry = Enchantment.getByKey(namespacedKey);
    if (byRegistry != null) {
      return byRegistry;
    }

    // This compares only each enchantment's key part against the whole normalized string. It can
    // therefore match only input without a colon, and finds an enchantment whose key part matches
    // under another namespace.
    for (Enchantment enchantment : Enchantment.values()) {
      if (enchantment.getKey().getKey().equalsIgnoreCase(normalized)) {
        return enchantment;
      }
    }
    return null;
  }
}
