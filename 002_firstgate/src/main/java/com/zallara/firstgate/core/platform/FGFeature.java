/*
 * Capabilities a platform can report through supportsFeature and getSupportedFeatures.
 */
package com.zallara.firstgate.core.platform;

public enum FGFeature {
    INVENTORY_RULES_GUI,
    CHAT_RULES,
    STARTER_KIT,
    NEW_PLAYER_PROTECTION,
    WEB_PANEL,
    SPAWN_TELEPORT,
    ADVANCED_PERMISSIONS,
    ACTIONBAR,
    TITLE_MESSAGES,
    SOUND_MESSAGES,
    CONFIG_EDITOR,
    WEB_PLAYER_ACTIONS
}
