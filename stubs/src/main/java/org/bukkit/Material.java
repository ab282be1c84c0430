// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit;

import java.util.Locale;

/** A small set of item types with their stack sizes. */
public enum Material {
    /**
     * Only the types listed here exist, so a name that Bukkit's full enum knows, such as "SAND",
     * gives null from matchMaterial in this stub.
     */
    AIR(0),
    CAVE_AIR(0),
    VOID_AIR(0),
    STONE(64),
    DIRT(64),
    GRASS_BLOCK(64),
    COBBLESTONE(64),
    OAK_LOG(64),
    OAK_PLANKS(64),
    TORCH(64),
    CRAFTING_TABLE(64),
    FURNACE(64),
    CHEST(64),
    WHITE_BED(1),
    OAK_BOAT(1),
    LIME_CONCRETE(64),
    GRAY_STAINED_GLASS_PANE(64),
    BARRIER(64),
    BOOK(64),
    PAPER(64),
    MAP(64),
    COMPASS(64),
    CLOCK(64),
    APPLE(64),
    BREAD(64),
    COOKED_BEEF(64),
    COOKED_CHICKEN(64),
    GOLDEN_APPLE(64),
    BUCKET(16),
    WATER_BUCKET(1),
    ENDER_PEARL(16),
    SNOWBALL(16),
    ARROW(64),
    BOW(1),
    SHIELD(1),
    WOODEN_SWORD(1),
    STONE_SWORD(1),
    IRON_SWORD(1),
    DIAMOND_SWORD(1),
    WOODEN_PICKAXE(1),
    STONE_PICKAXE(1),
    IRON_PICKAXE(1),
    DIAMOND_PICKAXE(1),
    WOODEN_AXE(1),
    STONE_AXE(1),
    IRON_AXE(1),
    WOODEN_SHOVEL(1),
    STONE_SHOVEL(1),
    IRON_SHOVEL(1),
    LEATHER_HELMET(1),
    LEATHER_CHESTPLATE(1),
    LEATHER_LEGGINGS(1),
    LEATHER_BOOTS(1),
    IRON_HELMET(1),
    IRON_CHESTPLATE(1),
    IRON_LEGGINGS(1),
    IRON_BOOTS(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /**
     * Drops a "minecraft:" namespace, upper-cases, turns spaces into '_' and removes other
     * non-word characters; null when no type has that name.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String filtered = name.startsWith(NamespacedKey.MINECRAFT + ":") ? name.substring(NamespacedKey.MINECRAFT.length() + 1) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) {
            if (material.name().equals(filtered)) {
                return material;
            }
        }
        return null;
    }
}
