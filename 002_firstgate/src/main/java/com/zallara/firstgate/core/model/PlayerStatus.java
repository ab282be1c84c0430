/*
 * Stages of a player's onboarding, ending in completed or bypassed.
 */
package com.zallara.firstgate.core.model;

public enum PlayerStatus {
    NEW,
    PENDING_RULES,
    PROTECTED,
    COMPLETED,
    BYPASSED
}
