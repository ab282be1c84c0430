/*
 * Switch and item list for the starter kit.
 */
package com.zallara.firstgate.core.model;

import java.util.List;

public record StarterKitConfig(boolean enabled, List<FGItem> items) {
    public StarterKitConfig {
        // Null items become an empty list.
        items = items == null ? List.of() : List.copyOf(items);
    }
}
