/*
 * Holds one player's onboarding record under a fixed UUID, with mutable flags, timestamps and a
 * reset counter. The two shorter constructors fill in defaults and pass everything to the full
 * one, which replaces non-positive created and updated times and negative reset counts. After
 * construction, every setter but setResetCount stores its value as given, and none of them touches
 * updatedAt, so callers have to set it themselves.
 */
package com.zallara.firstgate.bukkit.data;

import java.util.UUID;

public final class PlayerProfile {

    /**
     * Fixed identity; the only field without a setter.
     */
    private final UUID uuid;
    private String lastKnownName;
    private long firstJoin;
    private long lastSeen;
    private String firstPlatformSeen;
    private boolean completed;
    private boolean rulesAccepted;
    private boolean starterKitReceived;
    private long protectedUntil;
    private long completedAt;
    private int resetCount;
    private long createdAt;
    private long updatedAt;

    /**
     * Shortest form: lastSeen, createdAt and updatedAt all take firstJoin, the platform is
     * "Bukkit" and resetCount is 0.
     */
    public PlayerProfile(UUID uuid, String lastKnownName, long firstJoin, boolean completed, boolean rulesAccepted, boolean starterKitReceived, long protectedUntil, long completedAt) {
        this(uuid, lastKnownName, firstJoin, firstJoin, "Bukkit", completed, rulesAccepted, starterKitReceived, protectedUntil, completedAt, 0, firstJoin, firstJoin);
    }

    /**
     * Sets resetCount to 0, createdAt to firstJoin and updatedAt to lastSeen, and those values
     * still pass through the full constructor's fallbacks.
     */
    public PlayerProfile(UUID uuid, String lastKnownName, long firstJoin, long lastSeen, String firstPlatformSeen, boolean completed, boolean rulesAccepted, boolean starterKitReceived, long protectedUntil, long completedAt) {
        this(uuid, lastKnownName, firstJoin, lastSeen, firstPlatformSeen, completed, rulesAccepted, starterKitReceived, protectedUntil, completedAt, 0, firstJoin, lastSeen);
    }

    /**
     * A negative resetCount becomes 0, a createdAt of 0 or less becomes firstJoin, and an
     * updatedAt of 0 or less becomes the later of firstJoin and lastSeen: firstJoin 1000, lastSeen
     * 5000 and updatedAt 0 give updatedAt 5000.
     */
    public PlayerProfile(UUID uuid, String lastKnownName, long firstJoin, long lastSeen, String firstPlatformSeen,
                         boolean completed, boolean rulesAccepted, boolean starterKitReceived, long protectedUntil,
                         long completedAt, int resetCount, long createdAt, long updatedAt) {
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
        this.resetCount = Math.max(0, resetCount);
        this.createdAt = createdAt <= 0L ? firstJoin : createdAt;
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
     * Clamps like the constructor, so -2 is stored as 0.
     */
    public void setResetCount(int resetCount) {
        this.resetCount = Math.max(0, resetCount);
    }

    /**
     * Adds one without that clamp; at Integer.MAX_VALUE the int wraps to a negative value.
     */
    public void incrementResetCount() {
        this.resetCount++;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Unlike the constructor, stores 0 or negative values as given.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Stores the value as given, without the constructor's fallback to the later of firstJoin and
     * lastSeen.
     */
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
