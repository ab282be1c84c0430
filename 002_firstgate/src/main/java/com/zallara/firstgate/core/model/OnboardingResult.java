/*
 * Outcome of an onboarding step, with message keys describing what happened.
 */
package com.zallara.firstgate.core.model;

import java.util.List;

public record OnboardingResult(boolean completed, boolean rulesAccepted, boolean kitGranted, List<String> messages) {
    public OnboardingResult {
        // Null messages become an empty list.
        messages = messages == null ? List.of() : List.copyOf(messages);
    }
}
