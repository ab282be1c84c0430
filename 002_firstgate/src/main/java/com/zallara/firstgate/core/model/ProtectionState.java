/*
 * Protection snapshot: whether it is active now, its expiry, and the milliseconds left.
 */
package com.zallara.firstgate.core.model;

public record ProtectionState(boolean protectedNow, long protectedUntil, long remainingMillis) {
}
