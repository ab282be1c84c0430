/*
 * Settings for the web panel: bind address, login and session limits, which config and log
 * operations are allowed, and display text.
 */
package com.zallara.firstgate.core.model;

public record WebConfig(
        boolean enabled,
        String host,
        int port,
        boolean authenticationRequired,
        int sessionTimeoutMinutes,
        boolean loginRateLimitEnabled,
        int maxLoginAttempts,
        int lockoutMinutes,
        boolean rawConfigEditorAllowed,
        boolean logDownloadAllowed,
        boolean logClearAllowed,
        String themeAccent,
        String title
) {
}
