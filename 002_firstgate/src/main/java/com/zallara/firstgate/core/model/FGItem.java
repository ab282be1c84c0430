package com.zallara.firstgate.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One starter-kit item as config.yml stores it (material, amount, optional name, lore and
 * enchantments). The material is kept as written, e.g. the Bukkit enum name "DIAMOND_SWORD".
 */
public record FGItem(String material, int amount, String name, List<String> lore, List<FGEnchantment> enchantments) {
    /**
     * Amounts below 1 become 1; null lists become empty, unmodifiable lists.
     */
    public FGItem {
        amount = Math.max(1, amount);
        lore = lore == null ? List.of() : List.copyOf(lore);
        enchantments = enchantments == null ? List.of() : List.copyOf(enchantments);
    }

    /**
     * Reads one starter-kit.items entry; an unparseable amount gives 1 and an enchantment level
     * that is not a number gives 1.
     */
    public static FGItem fromMap(Map<String, Object> map) {
        List<String> lore = map.get("lore") instanceof List<?> lines ? lines.stream().map(String::valueOf).toList() : List.of();
        List<FGEnchantment> enchantments = new ArrayList<>();
        if (map.get("enchantments") instanceof Map<?, ?> levels) {
            levels.forEach((id, level) -> enchantments.add(new FGEnchantment(String.valueOf(id), level instanceof Number number ? number.intValue() : 1)));
        }
        int amount;
        try {
            // A missing amount reaches parseInt as the text "null" and also falls back to 1. A
            // decimal Number is cut to its int part, and 0 or less is raised to 1 by the
            // constructor.
            amount = map.get("amount") instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(map.get("amount")));
        } catch (NumberFormatException exception) {
            amount = 1;
        }
        // A missing material becomes "", for which itemId() returns "".
        return new FGItem(String.valueOf(map.getOrDefault("material", "")), amount,
                map.get("name") == null ? null : String.valueOf(map.get("name")), lore, enchantments);
    }

    /**
     * The namespaced item id a mod registry knows: "DIAMOND_SWORD" and "minecraft:diamond_sword"
     * both give "minecraft:diamond_sword".
     */
    public String itemId() {
        String id = material == null ? "" : material.trim().toLowerCase(Locale.ROOT);
        // An empty id stays empty rather than becoming "minecraft:", and an id that already names
        // a namespace keeps it.
        return id.isEmpty() || id.contains(":") ? id : "minecraft:" + id;
    }
}
