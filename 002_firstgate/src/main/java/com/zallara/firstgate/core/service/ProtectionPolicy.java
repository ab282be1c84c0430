/*
 * Manages timed new-player protection, held as an epoch millisecond expiry in the profile's
 * protectedUntil field, where 0 means none.
 */
package com.zallara.firstgate.core.service;

import com.zallara.firstgate.core.model.PlayerProfile;
import com.zallara.firstgate.core.model.ProtectionState;

import java.time.Duration;

public final class ProtectionPolicy {
    public ProtectionState state(PlayerProfile profile) {
        long now = System.currentTimeMillis();
        // An expiry in the past or zero leaves 0 remaining: expiry 5000 at time 7000 gives 0, not
        // -2000.
        long remaining = Math.max(0L, profile.getProtectedUntil() - now);
        return new ProtectionState(remaining > 0L, profile.getProtectedUntil(), remaining);
    }

    public void protect(PlayerProfile profile, Duration duration) {
        // Any duration under one second, including zero or negative, becomes one second.
        profile.setProtectedUntil(System.currentTimeMillis() + Math.max(1000L, duration.toMillis()));
    }

    public void unprotect(PlayerProfile profile) {
        profile.setProtectedUntil(0L);
    }

    public boolean cleanupExpired(PlayerProfile profile) {
        // A value of 0 is skipped, so the method returns true only when it actually clears an
        // expiry that has passed.
        if (profile.getProtectedUntil() > 0L && profile.getProtectedUntil() <= System.currentTimeMillis()) {
            profile.setProtectedUntil(0L);
            return true;
        }
        return false;
    }
}
