// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** The enchantments known to the stand-in, each under its minecraft key. */
public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = register("protection");
    public static final Enchantment FIRE_PROTECTION = register("fire_protection");
    public static final Enchantment FEATHER_FALLING = register("feather_falling");
    public static final Enchantment RESPIRATION = register("respiration");
    public static final Enchantment THORNS = register("thorns");
    public static final Enchantment SHARPNESS = register("sharpness");
    public static final Enchantment SMITE = register("smite");
    public static final Enchantment KNOCKBACK = register("knockback");
    public static final Enchantment FIRE_ASPECT = register("fire_aspect");
    public static final Enchantment LOOTING = register("looting");
    public static final Enchantment EFFICIENCY = register("efficiency");
    public static final Enchantment SILK_TOUCH = register("silk_touch");
    public static final Enchantment UNBREAKING = register("unbreaking");
    public static final Enchantment FORTUNE = register("fortune");
    public static final Enchantment POWER = register("power");
    public static final Enchantment PUNCH = register("punch");
    public static final Enchantment FLAME = register("flame");
    public static final Enchantment INFINITY = register("infinity");
    public static final Enchantment MENDING = register("mending");

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment register(String name) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(name));
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        // Only the nineteen keys registered above resolve, so an enchantment Bukkit knows but this
        // stub lacks, such as minecraft:aqua_affinity, gives null here.
        return key == null ? null : BY_KEY.get(key);
    }

    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }

    @Override
    public String toString() {
        return key.getKey();
    }
}
