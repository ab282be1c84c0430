/*
 * Immutable snapshot of the main config values, including the rules text and the starter-kit
 * items.
 */
package com.zallara.firstgate.core.model;

import java.util.List;

public record ConfigSnapshot(
        int configVersion,
        boolean onboardingEnabled,
        boolean requireRulesAcceptance,
        boolean starterKitEnabled,
        List<String> rules,
        List<FGItem> starterKit,
        boolean webEnabled
) {
    public ConfigSnapshot {
        // A null list becomes empty and any other is put into an unmodifiable list, so a null
        // element here makes construction throw.
        rules = rules == null ? List.of() : List.copyOf(rules);
        starterKit = starterKit == null ? List.of() : List.copyOf(starterKit);
    }
}
