/*
 * Enchantment id paired with a level that is never below one.
 */
package com.zallara.firstgate.core.model;

public record FGEnchantment(String id, int level) {
    public FGEnchantment {
        // A level of 0 or -3 becomes 1.
        level = Math.max(1, level);
    }
}
