/*
 * Immutable onboarding settings: one switch for each onboarding step, plus the nested rules and
 * starter-kit settings.
 */
package com.zallara.firstgate.core.model;

public record FirstGateConfig(
        int configVersion,
        boolean onboardingEnabled,
        boolean teleportToTutorialOnFirstJoin,
        boolean requireRulesAcceptance,
        boolean giveStarterKitAfterRules,
        boolean teleportToMainSpawnAfterAccept,
        boolean completeAfterRulesAccepted,
        boolean resetOnNameChange,
        RulesConfig rules,
        StarterKitConfig starterKit
) {
}
