/*
 * Applies onboarding transitions directly to a PlayerProfile: accepting rules, completing and
 * resetting. Only acceptRules reports back, listing each step it took as a message key in the
 * returned OnboardingResult.
 */
package com.zallara.firstgate.core.service;

import com.zallara.firstgate.core.model.OnboardingResult;
import com.zallara.firstgate.core.model.PlayerProfile;

import java.util.ArrayList;
import java.util.List;

public final class OnboardingStateMachine {
    /**
     * Safe to repeat: later calls report already-accepted and grant no second kit. On a fresh
     * profile with both flags true, the messages are rules-accepted, starter-kit-given and
     * onboarding-complete, and kitGranted is true.
     */
    public OnboardingResult acceptRules(PlayerProfile profile, boolean giveStarterKit, boolean completeAfterRules) {
        List<String> messages = new ArrayList<>();
        boolean newlyAccepted = !profile.isRulesAccepted();
        if (newlyAccepted) {
            profile.setRulesAccepted(true);
            messages.add("rules-accepted");
        } else {
            messages.add("already-accepted");
        }
        boolean kitGranted = false;
        // Only sets the flag; kitGranted is true only when this call flips it, and no items are
        // handed out here.
        if (giveStarterKit && !profile.isStarterKitReceived()) {
            profile.setStarterKitReceived(true);
            kitGranted = true;
            messages.add("starter-kit-given");
        }
        if (completeAfterRules) {
            profile.setCompleted(true);
            // Keeps the first completion time across repeat calls.
            if (profile.getCompletedAt() <= 0L) {
                profile.setCompletedAt(System.currentTimeMillis());
            }
            messages.add("onboarding-complete");
        }
        // Completed is read from the profile, so it can be true from an earlier completion even
        // when completeAfterRules is false.
        return new OnboardingResult(profile.isCompleted(), profile.isRulesAccepted(), kitGranted, messages);
    }

    /**
     * Clears the flags and the completion time but leaves protectedUntil, resetCount and the join
     * times as they are.
     */
    public void reset(PlayerProfile profile) {
        profile.setCompleted(false);
        profile.setRulesAccepted(false);
        profile.setStarterKitReceived(false);
        profile.setCompletedAt(0L);
    }

    /**
     * Never touches the starter-kit flag; with acceptRules false, rulesAccepted keeps its current
     * value.
     */
    public void complete(PlayerProfile profile, boolean acceptRules) {
        if (acceptRules) {
            profile.setRulesAccepted(true);
        }
        profile.setCompleted(true);
        if (profile.getCompletedAt() <= 0L) {
            profile.setCompletedAt(System.currentTimeMillis());
        }
    }
}
