/*
 * Holds one web login session: id, CSRF token, remote address and creation time are fixed at
 * construction, and only the last-seen time changes.
 */
package com.zallara.firstgate.bukkit.web;

public final class WebSession {
    private final String id;
    private final String csrfToken;
    private final String remoteAddress;
    private final long createdAt;
    private long lastSeenAt;

    public WebSession(String id, String csrfToken, String remoteAddress, long createdAt) {
        this.id = id;
        this.csrfToken = csrfToken;
        this.remoteAddress = remoteAddress;
        this.createdAt = createdAt;
        this.lastSeenAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastSeenAt() {
        return lastSeenAt;
    }

    /**
     * The caller supplies the timestamp; nothing here checks that it is later than the current
     * value.
     */
    public void touch(long timestamp) {
        this.lastSeenAt = timestamp;
    }
}
