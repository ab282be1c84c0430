// Stand-in for Minecraft's BuiltInRegistries: not the real Minecraft. Only ITEM, holding common vanilla items.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Registers only the items listed below, unlike the game, which registers every vanilla item; any
 * other id, air included, gives null from ITEM.get here.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>();

    static {
        for (String material : new String[] {"wooden", "stone", "iron", "golden", "diamond", "netherite"}) {
            for (String tool : new String[] {"sword", "pickaxe", "axe", "shovel", "hoe"}) {
                item(material + "_" + tool, 1);
            }
        }
        for (String material : new String[] {"leather", "chainmail", "iron", "golden", "diamond", "netherite"}) {
            for (String piece : new String[] {"helmet", "chestplate", "leggings", "boots"}) {
                item(material + "_" + piece, 1);
            }
        }
        for (String id : new String[] {"bow", "crossbow", "shield", "fishing_rod", "shears", "flint_and_steel",
                "water_bucket", "lava_bucket", "milk_bucket", "white_bed", "elytra", "trident"}) {
            item(id, 1);
        }
        for (String id : new String[] {"bucket", "ender_pearl", "snowball", "egg", "oak_sign"}) {
            item(id, 16);
        }
        for (String id : new String[] {"bread", "apple", "golden_apple", "carrot", "baked_potato", "cookie",
                "cooked_beef", "cooked_porkchop", "cooked_chicken", "cooked_mutton", "cooked_cod", "cooked_salmon",
                "torch", "arrow", "stick", "string", "coal", "iron_ingot", "gold_ingot", "diamond", "emerald",
                "oak_log", "oak_planks", "cobblestone", "stone", "dirt", "sand", "glass", "crafting_table", "furnace",
                "chest", "oak_sapling", "wheat_seeds", "compass", "clock", "map", "book", "experience_bottle"}) {
            item(id, 64);
        }
    }

    private BuiltInRegistries() {
    }

    private static void item(String path, int maxStackSize) {
        ResourceLocation id = ResourceLocation.parse(path);
        ITEM.register(id, new Item(id, maxStackSize));
    }
}
