/*
 * Settings for the rules screen: its title, the button labels and the rule lines.
 */
package com.zallara.firstgate.core.model;

import java.util.List;

public record RulesConfig(
        boolean guiEnabled,
        String guiTitle,
        String acceptButtonName,
        String closeButtonName,
        List<String> rules
) {
    public RulesConfig {
        // Null rules become an empty list.
        rules = rules == null ? List.of() : List.copyOf(rules);
    }
}
