/*
 * Mutable onboarding record for one player, keyed by a UUID that never changes, holding join
 * times, the rules and kit flags, the protection expiry, the completion time and a reset count.
 * The three constructors all chain into the full one, which fills in missing timestamps. Setters
 * store values as given and never touch updatedAt, so a caller who wants it refreshed must set it.
 */
package com.zallara.firstgate.core.model;

import java.util.UUID;

public final class PlayerProfile {
    private final UUID uuid;
    private String lastKnownName;
    private long firstJoin;
    private long lastSeen;
    private String firstPlatformSeen;
    private boolean completed;
    private boolean rulesAccepted;
    private boolean starterKitReceived;
    /**
     * Epoch millisecond expiry of new-player protection; ProtectionPolicy compares it with the
     * current time and writes 0 for no protection.
     */
    private long protectedUntil;
    /**
     * Zero means no completion time is recorded yet; OnboardingStateMachine writes it only while
     * it is zero or less, so the first completion time is kept.
     */
    private long completedAt;
    /**
     * The constructor and setResetCount keep this at zero or above.
     */
    private int resetCount;
    private long createdAt;
    private long updatedAt;

    /**
     * Builds a brand-new player: lastSeen, createdAt and updatedAt all equal firstJoin, the
     * platform is an empty string, every flag is false, and protectedUntil, completedAt and
     * resetCount are zero.
     */
    public PlayerProfile(UUID uuid, String lastKnownName, long firstJoin) {
        this(uuid, lastKnownName, firstJoin, firstJoin, "", false, false, false, 0L, 0L, 0, firstJoin, firstJoin);
    }

    /**
     * Passes resetCount 0, createdAt as firstJoin and updatedAt as lastSeen; if lastSeen is zero
     * or less, the full constructor swaps in the larger of firstJoin and lastSeen.
     */
    public PlayerProfile(UUID uuid,
                         String lastKnownName,
                         long firstJoin,
                         long lastSeen,
                         String firstPlatformSeen,
                         boolean completed,
                         boolean rulesAccepted,
                         boolean starterKitReceived,
                         long protectedUntil,
                         long completedAt) {
        this(uuid, lastKnownName, firstJoin, lastSeen, firstPlatformSeen, completed, rulesAccepted, starterKitReceived, protectedUntil, completedAt, 0, firstJoin, lastSeen);
    }

    public PlayerProfile(UUID uuid,
                         String lastKnownName,
                         long firstJoin,
                         long lastSeen,
                         String firstPlatformSeen,
                         boolean completed,
                         boolean rulesAccepted,
                         boolean starterKitReceived,
                         long protectedUntil,
                         long completedAt,
                         int resetCount,
                         long createdAt,
                         long updatedAt) {
        this.uuid = uuid;
        this.lastKnownName = lastKnownName;
        this.firstJoin = firstJoin;
        this.lastSeen = lastSeen;
        this.firstPlatformSeen = firstPlatformSeen;
        this.completed = completed;
        this.rulesAccepted = rulesAccepted;
        this.starterKitReceived = starterKitReceived;
        this.protectedUntil = protectedUntil;
        this.completedAt = completedAt;
        // A negative count such as -2 is stored as 0.
        this.resetCount = Math.max(0, resetCount);
        // A createdAt of zero or less falls back to firstJoin, so createdAt 0 with firstJoin 500
        // gives 500.
        this.createdAt = createdAt <= 0L ? firstJoin : createdAt;
        // With updatedAt 0, firstJoin 500 and lastSeen 900, this stores 900, the later of the two.
        this.updatedAt = updatedAt <= 0L ? Math.max(firstJoin, lastSeen) : updatedAt;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getLastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName;
    }

    public long getFirstJoin() {
        return firstJoin;
    }

    /**
     * Changing firstJoin here does not change createdAt, which was derived from it only at
     * construction.
     */
    public void setFirstJoin(long firstJoin) {
        this.firstJoin = firstJoin;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getFirstPlatformSeen() {
        return firstPlatformSeen;
    }

    public void setFirstPlatformSeen(String firstPlatformSeen) {
        this.firstPlatformSeen = firstPlatformSeen;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isRulesAccepted() {
        return rulesAccepted;
    }

    public void setRulesAccepted(boolean rulesAccepted) {
        this.rulesAccepted = rulesAccepted;
    }

    public boolean isStarterKitReceived() {
        return starterKitReceived;
    }

    public void setStarterKitReceived(boolean starterKitReceived) {
        this.starterKitReceived = starterKitReceived;
    }

    public long getProtectedUntil() {
        return protectedUntil;
    }

    public void setProtectedUntil(long protectedUntil) {
        this.protectedUntil = protectedUntil;
    }

    public long getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(long completedAt) {
        this.completedAt = completedAt;
    }

    public int getResetCount() {
        return resetCount;
    }

    /**
     * Clamps the same way the constructor does, so -1 becomes 0.
     */
    public void setResetCount(int resetCount) {
        this.resetCount = Math.max(0, resetCount);
    }

    /**
     * Adds one without the clamp that setResetCount applies.
     */
    public void incrementResetCount() {
        this.resetCount++;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Unlike the constructor, stores a value of zero or less as given, with no fallback to
     * firstJoin.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Stores the value as given; the fallback to firstJoin or lastSeen applies only in the
     * constructor.
     */
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
